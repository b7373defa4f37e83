/*
 * Builds a sorted list of the matching file names in one folder, shows an empty view when there
 * are none, and on a click returns the full path to the caller, such as AppHost's restore request
 * 128.
 */
package app.core;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gartalin.techdemo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the files of the folder in the extra file_path whose names end with one of the
 * accepted_file_extensions, and returns the picked file's path in file_path.
 */
public class FileBrowserActivity extends ListActivity {
    private File directory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file_path extra is required; without it the File constructor throws.
        directory = new File(getIntent().getStringExtra("file_path"));
        ArrayList<String> extensions = getIntent().getStringArrayListExtra("accepted_file_extensions");
        ArrayList<String> names = new ArrayList<String>();
        // listFiles gives null when the path is not a readable directory, and the list then stays
        // empty.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                for (String extension : extensions) {
                    // Matching is case-sensitive, so ".BAK" does not match ".bak". The break keeps
                    // a name from being added twice when two extensions match it.
                    if (file.isFile() && file.getName().endsWith(extension)) {
                        names.add(file.getName());
                        break;
                    }
                }
            }
        }
        // Sorted in String order, so upper-case names come before lower-case ones.
        Collections.sort(names);
        setListAdapter(new ArrayAdapter<String>(this, R.layout.file_picker_list_item, names));
        View emptyView = getLayoutInflater().inflate(R.layout.file_picker_empty_view, null);
        addContentView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        getListView().setEmptyView(emptyView);
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The returned path joins the folder with the clicked name.
        setResult(RESULT_OK, new Intent().putExtra("file_path",
                new File(directory, (String) list.getItemAtPosition(position)).getPath()));
        finish();
    }
}
