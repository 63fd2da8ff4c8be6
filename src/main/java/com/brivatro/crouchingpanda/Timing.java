/*
 * Runs a timer that checks the engine every 3000 ms, starting after an initial 3000 ms delay.
 * While the engine is not idle, it keeps refreshing mPrevTick. Once the engine is idle and 3000 ms
 * have passed since the last refresh or callback, it calls onIdle unless the activity is stopped.
 * mLock guards mPrevTick between the timer thread and other callers of updateTick.
 */
package com.brivatro.crouchingpanda;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Timing
{
    private static Timing mInstance;

    public static Timing getInstance()
    {
        return mInstance;
    }
    
    Timer mTimer;
 
    Timing()
    {
        mInstance = this;
    }
    
    protected Lock mLock = new ReentrantLock(); 
    long mPrevTick = 0;
    
    public void start()
    {
    	mTimer = new Timer();
    	mTimer.schedule(new IdleTask(), 3000, 3000);
    }
    
    public void stop()
    {
       	if(this.mTimer != null) mTimer.cancel();
    }
    
    void updateTick()
	{
		mLock.lock();
		this.mPrevTick = System.currentTimeMillis(); 
		mLock.unlock();
	}
    
    private class IdleTask extends TimerTask
    {
         @Override
         public void run() 
         {
        	 if(!Main.mEngine.isIdleTime())
        	 {
        		 updateTick();
        	 }
        	 else
        	 {
				 long tick = System.currentTimeMillis();
		         mLock.lock();
		         // If the last refresh was at 10000 ms, a check at 12000 ms gives 2000 < 3000 and
		         // does nothing. A check at 13000 ms fires and resets the mark.
		         if(tick - mPrevTick < 3000) mLock.unlock();
				 else
				 {
					 mPrevTick = tick;
					 mLock.unlock();
					 if(!Main.mThis.mActivityStopped) Main.mEngine.onIdle();
				 }
        	 }
         }
    }
}
