/*
 * Sweeps the dashboard gauges up and down on each countdown tick. When the countdown ends, it
 * resets the info boxes and starts regular polling.
 */
package com.syrevel.gtracegoiot;

import android.os.CountDownTimer;

class PollCountdownTimer extends CountDownTimer
{
    final ActivityOBDDashboard activity;
    boolean falling;
    float rpm;
    float speed;
    
    /**
     * n is the total countdown length and n2 the tick interval, both in milliseconds, as
     * CountDownTimer expects.
     */
    PollCountdownTimer(ActivityOBDDashboard activity, long n, long n2) {
        super(n, n2);
        this.falling = false;
        this.speed = 0.0f;
        this.rpm = 0.0f;
        this.activity = activity;
    }
    
    public void onFinish() {
        this.activity.resetInfoBoxes();
        this.activity.refreshInfoBoxes();
        // From now on the info boxes refresh every 150 ms, with the first refresh running at once.
        this.activity.pollHandler.schedule(this.activity.pollRunnable, 150L);
    }
    
    public void onTick(long n) {
        // Sweeps the gauges up to their maximum and back down
        if (!this.falling) {
            if (this.speed < 210.0f) {
                this.speed += 10.0f;
            }
            else {
                this.falling = true;
            }
            if (this.rpm < 8000.0f) {
                this.rpm += 380.0f;
            }
        }
        else {
            if (this.speed > 0.0f) {
                this.speed -= 10.0f;
            }
            else {
                this.falling = false;
            }
            // Checked separately from speed, so rpm keeps stepping down until it reaches 0 even
            // while the speed branch flips the direction.
            if (this.rpm > 0.0f) {
                this.rpm -= 380.0f;
            }
        }
        this.activity.speedMeter.setReadings(this.speed, 0.0, this.rpm, 0.0);
    }
}
