package com.raltavo.beinsports.view.fragments;

import android.os.Handler;
import android.os.Message;
import android.text.Html;

import com.raltavo.beinsports.R;

import unnamed.AppUtils;

/**
 * Receives the legal-text reply: what 20 carries HTML in obj, 21 signals failure.
 */
final class LegalAdviceFragment$1 extends Handler
{

    final LegalAdviceFragment fragment;

    LegalAdviceFragment$1(LegalAdviceFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void handleMessage(Message message)
    {
        // Any exception is dropped, so a reply that cannot be shown changes nothing.
        try
        {
            super.handleMessage(message);
            switch (message.what)
            {
            case 20:
                // A null payload shows empty text.
                fragment.contentView.setText(Html.fromHtml((String)(message.obj != null ? message.obj : "")));
                break;

            case 21:
                AppUtils.showAlertDialog(fragment.getActivity().getString(R.string.menu_legal_advice), fragment.getActivity().getString(R.string.error_datos), fragment.getActivity(), null);
                break;

            default:
                break;
            }
        }
        catch (Exception exception)
        {
        }
    }
}
