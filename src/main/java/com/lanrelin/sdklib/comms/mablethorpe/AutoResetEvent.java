/*
 * Blocks threads until another thread signals: set opens a shared flag under one monitor and wakes
 * a single waiter, which closes the flag as it passes, so each set releases at most one waitOne.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

/**
 * Class to substitute for Microsoft's AutoResetEvent class.
 */
public class AutoResetEvent {
    private final Object _monitor = new Object();
    private volatile boolean _isOpen = false;

    public AutoResetEvent(boolean open)
    {
        _isOpen = open;
    }

    public void waitOne() throws InterruptedException
    {
        synchronized (_monitor)
        {
            while (_isOpen == false)
            {
                _monitor.wait();
            }
            _isOpen = false;
        }
    }

    public void waitOne(long timeout) throws InterruptedException
    {
        synchronized (_monitor)
        {
            long now = System.currentTimeMillis();

            while (_isOpen == false)
            {
                // Waits at least 1 ms, because wait(0) would block with no limit. Timing out
                // throws InterruptedException, and a timeout of 0 still waits 1 ms before
                // throwing.
                _monitor.wait(Math.max(1, timeout - (System.currentTimeMillis() - now)));

                if (System.currentTimeMillis() - now >= timeout)
                {
                    throw new InterruptedException();
                }
            }
            _isOpen = false;
        }
    }

    public void set()
    {
        synchronized (_monitor)
        {
            _isOpen = true;
            _monitor.notify();
        }
    }

    public void reset()
    {
        _isOpen = false;
    }
}
