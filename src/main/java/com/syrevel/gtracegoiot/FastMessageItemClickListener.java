/*
 * Handles a tap in the fast-message list. A folder entry opens its level and reruns the search.
 * Any other entry stores its caption and auto-send flag on the activity and closes it.
 */
package com.syrevel.gtracegoiot;

import android.view.View;
import android.widget.AdapterView;

class FastMessageItemClickListener implements AdapterView.OnItemClickListener {
    final ActivityFastMessages activity;

    FastMessageItemClickListener(ActivityFastMessages activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any failure is swallowed, such as an adapter item that is not a Description, so the tap
        // simply has no further effect.
        try {
            Description obj = (Description) parent.getAdapter().getItem(position);
            if (obj != null) {
                // A folder entry opens its children instead of choosing a message
                if (obj.category == 1) {
                    // The current folder is pushed so the activity can return to it. The new level
                    // starts with an empty search.
                    this.activity.parentStack.push(Integer.valueOf(this.activity.currentSeq));
                    this.activity.currentSeq = (int) obj.id;
                    this.activity.runSearch("");
                    return;
                }
                this.activity.fastMessage = obj.caption;
                // Only the value 1 turns auto-send on. Every other value turns it off.
                if (obj.autoSend == 1) {
                    this.activity.autoSend = true;
                } else {
                    this.activity.autoSend = false;
                }
                this.activity.finish();
            }
        } catch (Exception e) {
        }
    }
}
