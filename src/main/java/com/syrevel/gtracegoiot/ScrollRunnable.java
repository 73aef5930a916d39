/*
 * After the message list is loaded, sets its scroll position once and then detaches the pre-draw
 * listener.
 */
package com.syrevel.gtracegoiot;

class ScrollRunnable implements Runnable
{
    private final PreDrawListener listener;
    final LoadMessagesTask task;
    
    ScrollRunnable(LoadMessagesTask messagesTask, PreDrawListener preDrawListener) {
        this.task = messagesTask;
        this.listener = preDrawListener;
    }
    
    @Override
    public void run() {
        // Unregistering first means this positioning happens only once, not on every later draw.
        this.listener.unregister();
        // Jump to the last message unless the previous scroll position should be restored
        if (this.task.messenger.messageSent || this.task.totalCount == this.task.firstVisible) {
            // Selects the adapter's last position, so the newest message is shown.
            this.task.messenger.messageList.setSelection(ActivityMessenger.adapter.getCount() - 1);
            return;
        }
        // Restores the earlier first visible item and its pixel offset from the top.
        this.task.messenger.messageList.setSelectionFromTop(this.task.firstVisible, this.task.firstOffset);
    }
}
