/*
 * Base fragment that holds the `Messenger` and `Handler` which subclasses set up to receive DAO
 * replies.
 */
package com.raltavo.beinsports.view.fragments;

import android.app.Fragment;
import android.os.Handler;
import android.os.Messenger;

public class BaseFragment extends Fragment{
    public Messenger messenger;
    public Handler handler;
}
