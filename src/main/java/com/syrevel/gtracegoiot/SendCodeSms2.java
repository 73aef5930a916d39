/*
 * Sends the SMS message to the second cellphone number.
 */
package com.syrevel.gtracegoiot;

class SendCodeSms2 implements Runnable
{
    final ActivityRegister2Validation activity;
    
    SendCodeSms2(ActivityRegister2Validation activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        try {
            // divideMessage splits long text into SMS-sized parts. With no sent or delivery
            // intents there is no report, and any exception is caught and ignored.
            this.activity.smsManager.sendMultipartTextMessage(this.activity.cellphone2, null, this.activity.smsManager.divideMessage(this.activity.smsMessage), null, null);
        }
        catch (Exception ex) {}
    }
}
