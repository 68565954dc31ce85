/*
 * Binds each course row to the run_list_row layout. SimpleAdapter fills the text views, then the
 * same row's string flags in the fragment's courseRows show or hide the uploaded marker and the
 * run and result buttons. Each button gets a new listener holding this adapter and the row
 * position, because a recycled view would otherwise keep the listener of an earlier position.
 */
package se.branefen.gpsorienteringdemo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * The custom list view adapter to display the course list
 */
final class CourseListAdapter
        extends SimpleAdapter
{
    final CourseListFragment fragment;
    CourseListAdapter(CourseListFragment parentFragment, Context context, List<? extends Map<String, ?>> data,
                      String[] from, int[] to)
    {    super(context, data, R.layout.run_list_row, from, to);
        fragment = parentFragment;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        TextView upload = (TextView)view.findViewById(R.id.UPLOADED);
        String uploadMessage = fragment.courseRows.get(position).get("upload");
        // An empty upload string hides the marker and frees its space (GONE).
        if(uploadMessage.equals(""))
            upload.setVisibility(View.GONE);
        else
            upload.setVisibility(View.VISIBLE);

        ImageButton button = (ImageButton)view.findViewById(R.id.run_button);
        if(fragment.courseRows.get(position).get("showButtonRun").equals("true")){
            button.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's space, so the row layout stays the same whether or not
            // the button shows.
            button.setVisibility(View.INVISIBLE);
        }

        button.setOnClickListener(new RunButtonClickListener(this, position));

        ImageButton resultButton = (ImageButton)view.findViewById(R.id.course_result_button);

        if(fragment.courseRows.get(position).get("showButtonResult").equals("true")){
            resultButton.setVisibility(View.VISIBLE);
        } else {
            resultButton.setVisibility(View.INVISIBLE);
        }

        resultButton.setOnClickListener(new ResultButtonClickListener(this, position));

        return view;
    }
}
