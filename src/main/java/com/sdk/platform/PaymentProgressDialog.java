/*
 * Shows a small centered dialog whose single text view PaymentManager updates through setMessage
 * while a payment step runs. Its size is fixed in density-independent units and set on the window
 * when it is built.
 */
package com.sdk.platform;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class PaymentProgressDialog extends Dialog {
	
	/**
	 * In dp. They are scaled by the screen density to get pixels, so at density 2.0 the window is
	 * 320 by 240 px.
	 */
	private static int default_width = 160;    
    private static int default_height = 120;
    
	private TextView _message; 


    public PaymentProgressDialog(Context context){
        super(context, R.style.theme_payment_progress_dialog);    
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.payment_progress_dialog, null);
        this.setContentView(layout);   
        
        this._message = layout.findViewById(R.id.message);
        
        Window myWindow = this.getWindow();
        WindowManager.LayoutParams p = myWindow.getAttributes();
        
        float density = getDensity(context);    
        // The cast truncates. At density 1.33 the width 212.8 becomes 212 px.
        p.width = (int) (default_width * density);    
        p.height = (int) (default_height * density);    
        p.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;    
        
        myWindow.setAttributes(p);
    }    
        
    private float getDensity(Context context){    
        Resources resources = context.getResources();    
        DisplayMetrics dm = resources.getDisplayMetrics();    
        return dm.density;    
    }    
      
    public void setMessage(String message) {    
        _message.setText(message);    
    }    
}
