package com.jalrira.btcameracontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Keeps one Bluetooth RFCOMM link to a device: listens for an incoming link, makes an outgoing
 * one, and reports states, reads and writes to the Handler given by the fragment.
 */
public class BTCameraRemoteService {
    private static final String LOG_TAG = "BTCameraRemoteService";
    private static final String SERVICE_NAME = "BTCameraRemote";

    // States
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    // Handler message codes
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    private final Context mContext;
    private final Handler mHandler;
    private final UUID mUuid;
    private final BluetoothAdapter mAdapter;
    private AcceptThread mAcceptThread = null;
    private ConnectThread mConnectThread = null;
    private ConnectedThread mConnectedThread = null;
    private int mState = STATE_NONE;

    public BTCameraRemoteService(Context context, Handler handler, UUID uuid){
        mContext = context;
        mHandler = handler;
        mUuid = uuid;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    private synchronized void setState(int state){
        Log.d(LOG_TAG, "setState " + mState + " -> " + state);
        mState = state;
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState(){
        return mState;
    }

    /**
     * Drops any link and listens for an incoming one.
     */
    public synchronized void start(){
        Log.d(LOG_TAG, "start");
        cancelThreads(false);
        if(mAcceptThread == null){
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    public synchronized void connect(BluetoothDevice device){
        Log.d(LOG_TAG, "connect to " + device.getAddress());
        cancelThreads(false);
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    public synchronized void stop(){
        Log.d(LOG_TAG, "stop");
        cancelThreads(true);
        setState(STATE_NONE);
    }

    public void write(byte[] out){
        ConnectedThread r;
        synchronized(this){
            if(mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    private void cancelThreads(boolean withAccept){
        if(mConnectThread != null){
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if(mConnectedThread != null){
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        if(withAccept && (mAcceptThread != null)){
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
    }

    private synchronized void connected(Thread caller, BluetoothSocket socket, BluetoothDevice device){
        // The connecting thread hands its socket over instead of closing it
        if(caller == mConnectThread) mConnectThread = null;
        cancelThreads(true);
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        // The name goes first, so the fragments know it when the state arrives
        Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    /**
     * A connect that failed or a link that broke: tells the fragment and listens again. A thread
     * already dropped by stop or a new connect reports nothing.
     */
    private synchronized void linkFailed(Thread caller, int textId){
        if((caller != mConnectThread) && (caller != mConnectedThread)) return;
        Message msg = mHandler.obtainMessage(MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString("toast", mContext.getString(textId));
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        start();
    }

    private class AcceptThread extends Thread{
        private BluetoothServerSocket mmServerSocket = null;

        @Override
        public void run(){
            try{
                mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, mUuid);
                BluetoothSocket socket = mmServerSocket.accept();
                connected(this, socket, socket.getRemoteDevice());
            }catch(IOException e){
                Log.i(LOG_TAG, "accept ended: " + e.getMessage());
            }
        }

        void cancel(){
            try{
                if(mmServerSocket != null) mmServerSocket.close();
            }catch(IOException e){
                Log.e(LOG_TAG, "close of server socket failed", e);
            }
            // close alone does not wake accept under Robolectric
            interrupt();
        }
    }

    private class ConnectThread extends Thread{
        private final BluetoothDevice mmDevice;
        private volatile BluetoothSocket mmSocket = null;

        ConnectThread(BluetoothDevice device){
            mmDevice = device;
        }

        @Override
        public void run(){
            try{
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(mUuid);
                // Discovery slows a connection down
                mAdapter.cancelDiscovery();
                mmSocket.connect();
            }catch(IOException e){
                Log.e(LOG_TAG, "connect failed", e);
                cancel();
                linkFailed(this, R.string.can_not_connect);
                return;
            }
            connected(this, mmSocket, mmDevice);
        }

        void cancel(){
            try{
                if(mmSocket != null) mmSocket.close();
            }catch(IOException e){
                Log.e(LOG_TAG, "close of connect socket failed", e);
            }
        }
    }

    private class ConnectedThread extends Thread{
        private final BluetoothSocket mmSocket;

        ConnectedThread(BluetoothSocket socket){
            mmSocket = socket;
        }

        @Override
        public void run(){
            byte[] buffer = new byte[1024];
            try{
                InputStream in = mmSocket.getInputStream();
                while(true){
                    int bytes = in.read(buffer);
                    if(bytes < 0) throw new IOException("end of stream");
                    // A copy, as the buffer is read into again before the Handler runs
                    mHandler.obtainMessage(MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
                }
            }catch(IOException e){
                Log.e(LOG_TAG, "disconnected", e);
                linkFailed(this, R.string.connection_lost);
            }
        }

        void write(byte[] buffer){
            try{
                mmSocket.getOutputStream().write(buffer);
                mHandler.obtainMessage(MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            }catch(IOException e){
                Log.e(LOG_TAG, "write failed", e);
            }
        }

        void cancel(){
            try{
                mmSocket.close();
            }catch(IOException e){
                Log.e(LOG_TAG, "close of connected socket failed", e);
            }
        }
    }
}
