/*
 * Builds the list empty when the screen is created and fills it only when a background task
 * returns the result of InstaProcess.getStories. That call reads the session kept in
 * InstaProcess's static fields, so the session must be set before this screen starts. Each row
 * shows Story.toString, which is the username. A click reads that row's Story back from the
 * adapter and passes its url and username as extras.
 */
package com.norvirix.storydownload;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

/**
 * The stories that the logged-in account can see, one row each under its owner's username. A row
 * opens ImageActivity with that story's image.
 */
public class UserList extends AppCompatActivity {

    ListView listView;
    ArrayAdapter<InstaProcess.Story> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        listView = (ListView) findViewById(R.id.user_list);
        // The adapter starts with no items, and rows appear only after onPostExecute adds them.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InstaProcess.Story story = adapter.getItem(position);
                Intent i = new Intent(UserList.this, ImageActivity.class);
                i.putExtra("url", story.url);
                i.putExtra("username", story.username);
                startActivity(i);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            }
        });
        // The task is started last, once the adapter it fills already exists.
        new StoriesTask().execute();
    }

    // Fetches off the main thread; a failure leaves the list empty and shows its reason.
    private class StoriesTask extends AsyncTask<Void, Void, List<InstaProcess.Story>> {
        private String error;

        @Override
        protected List<InstaProcess.Story> doInBackground(Void... params) {
            try {
                return InstaProcess.getStories();
            } catch (Exception e) {
                // The message is kept in a field because doInBackground can return only the list;
                // a null return marks the failure for onPostExecute.
                error = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<InstaProcess.Story> stories) {
            if (stories == null)
                Helper.showToast(UserList.this, error, Toast.LENGTH_LONG);
            else
                adapter.addAll(stories);
        }
    }
}
