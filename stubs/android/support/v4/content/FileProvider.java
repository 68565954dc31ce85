// Stand-in for the Android support library's FileProvider: serves files under the
// <external-path> entries of the paths file named by the provider's meta-data
// android.support.FILE_PROVIDER_PATHS as content://<authority>/<name>/<relative path>.
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileProvider extends ContentProvider
{
	private static Map<String, File> roots(Context context, String authority)
	{
		Map<String, File> roots = new LinkedHashMap<>();
		ProviderInfo info = context.getPackageManager()
			.resolveContentProvider(authority, PackageManager.GET_META_DATA);
		try(XmlResourceParser parser = info.loadXmlMetaData(context.getPackageManager(),
			"android.support.FILE_PROVIDER_PATHS"))
		{
			while(parser.next() != XmlResourceParser.END_DOCUMENT)
			{
				if(parser.getEventType() == XmlResourceParser.START_TAG
					&& "external-path".equals(parser.getName()))
				{
					String path = parser.getAttributeValue(null, "path");
					roots.put(parser.getAttributeValue(null, "name"),
						new File(Environment.getExternalStorageDirectory(), path == null ? "" : path));
				}
			}
		}
		catch(Exception exc)
		{
			throw new IllegalStateException("No paths for " + authority, exc);
		}
		return roots;
	}

	public static Uri getUriForFile(Context context, String authority, File file)
	{
		String path = file.getAbsolutePath();
		for(Map.Entry<String, File> root : roots(context, authority).entrySet())
		{
			String rootPath = root.getValue().getAbsolutePath();
			if(path.startsWith(rootPath + "/"))
				return new Uri.Builder().scheme("content").authority(authority)
					.appendPath(root.getKey()).appendEncodedPath(Uri.encode(path.substring(rootPath.length() + 1), "/"))
					.build();
		}
		throw new IllegalArgumentException("No configured root for " + file);
	}

	private File fileFor(Uri uri) throws FileNotFoundException
	{
		File root = roots(getContext(), uri.getAuthority()).get(uri.getPathSegments().get(0));
		if(root == null)
			throw new FileNotFoundException(uri.toString());
		File file = new File(root, uri.getPath().substring(uri.getPathSegments().get(0).length() + 2));
		if(!file.getAbsolutePath().startsWith(root.getAbsolutePath() + "/"))
			throw new FileNotFoundException(uri.toString());
		return file;
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri)
	{
		String name = uri.getLastPathSegment();
		String type = MimeTypeMap.getSingleton()
			.getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
		return type != null ? type : "application/octet-stream";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		try
		{
			File file = fileFor(uri);
			MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
			cursor.addRow(new Object[]{file.getName(), file.length()});
			return cursor;
		}
		catch(FileNotFoundException exc)
		{
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException("Read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("Read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("Read only");
	}
}
