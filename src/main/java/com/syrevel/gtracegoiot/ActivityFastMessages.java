/*
 * Shows a list of fast messages and hands the chosen one back to the caller. The rows come from a
 * static list wrapped by a FastMessageAdapter. runSearch refills the list by starting a new
 * LoadFastMessagesTask with the filter text, and onResume calls it with searchValue. currentSeq
 * and parentStack form a trail: Back pops the stack into currentSeq and reloads with an empty
 * filter, and it leaves the activity only once the stack is empty. The trail and searchValue
 * survive recreation, and finish reports fastMessage and autoSend as the result.
 */
package com.syrevel.gtracegoiot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Stack;

public class ActivityFastMessages extends Activity
{
    /**
     * messages is shared by all instances and survives recreation of the activity; the adapter
     * and list view belong to this instance.
     */
    public static ArrayList messages = null;
    FastMessageAdapter adapter = null;
    ListView listView = null;
    DatabaseHelper dbHelper;
    private final boolean searchEnabled = false;
    private final boolean autoFocus = false;
    EditText searchFilter = null;
    private LoadFastMessagesTask searchTask = null;
    String fastMessage = null;
    Stack parentStack = new Stack();
    Boolean autoSend = false;
    Integer sequence = 1; // Default
    Integer currentSeq = 0; // Default
    String searchValue = "";
    /**
     * Each call builds a new task and overwrites searchTask. A task that is still running from an
     * earlier call is not cancelled here.
     */
    public void runSearch(String search)
    {
        // Do Search
        searchTask = new LoadFastMessagesTask(this);
        searchTask.execute(search);
    }

    @Override
    public void finish()
    {
        Intent data =new Intent();
        data.putExtra("FAST_MESSAGE", fastMessage);
        data.putExtra("AUTO_SEND", autoSend);
        // RESULT_OK is used only for a non-empty message such as "Hello"; null or "" give
        // RESULT_CANCELED. Both extras are attached in every case.
        if (fastMessage!=null && TextUtils.isEmpty(fastMessage)!=true)
            setResult(RESULT_OK, data);
        else
            setResult(RESULT_CANCELED, data);
        super.finish();
    }

    @Override
    public void onBackPressed()
    {
       // Example: with the stack holding [0, 5] and currentSeq at 8, the first Back sets
       // currentSeq to 5, the second sets it to 0, and the third finds the stack empty and leaves
       // the activity.
       if (!parentStack.empty())
       {
           currentSeq = (Integer)parentStack.pop();
           runSearch("");
       }
       else {
           super.onBackPressed();
       }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_messages);

        dbHelper = DatabaseHelper.getInstance(this);
        searchFilter = (EditText) findViewById(R.id.m_edtSearchFilter);
        // We don't want the focus in EditText at startup or else keyboard pops up
        searchFilter.clearFocus();
        if ((searchFilter!=null)) searchFilter.addTextChangedListener(new FastMessageTextWatcher(this));

        if (messages == null) messages = new ArrayList();
        adapter = new FastMessageAdapter(this, messages);
        // Populate the initial list of messages
        listView = (ListView) findViewById(R.id.m_ltvFastMsgs);
        if ((listView!=null))
        {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new FastMessageItemClickListener(this));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Before API 5 the platform never calls onBackPressed, so only the first, non-repeated
        // Back press is routed to it here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && (keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
        {
            onBackPressed();
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
         super.onRestoreInstanceState(savedInstanceState);
         // This runs after onCreate and before onResume, so onResume searches with the restored
         // searchValue.
         currentSeq = savedInstanceState.getInt("SEQ_FATHER");
         searchValue = savedInstanceState.getString("SEARCH_VALUE");
         parentStack = (Stack)savedInstanceState.getSerializable("SEQ_FATHERS");
      }

    @Override
    protected void onResume()
    {
        super.onResume();
        runSearch(searchValue);
        if (listView!=null)
        {
          try
          {
            listView.requestFocus();
          } catch(Exception e1) {;}
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // These keys must match the ones read back in onRestoreInstanceState.
        outState.putInt("SEQ_FATHER",currentSeq);
        outState.putString("SEARCH_VALUE", searchValue);
        outState.putSerializable("SEQ_FATHERS",parentStack);
        super.onSaveInstanceState(outState);
   }

   @Override
   protected void onStart()
   {
        super.onStart();
    }
}
