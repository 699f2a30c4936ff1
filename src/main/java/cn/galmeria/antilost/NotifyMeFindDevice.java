/*
 * Dialog about a found device, with a text, a round head picture, an optional signal icon and two
 * buttons. Each setter stores its value in a field and applies it at once if the view exists;
 * onCreate applies the stored values after inflating the layout, so setters work before or after
 * show. Both buttons report to one listener, 0 for the left button and 1 for the right, and then
 * dismiss the dialog. bindSignal ties the signal icon to the device's rssi value in the cache
 * container.
 */
package cn.galmeria.antilost;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galmeria.bluetooth.BluetoothDataCache;
import cn.galmeria.cache.CacheContainer;
import cn.galmeria.cache.CacheValueChangedInterface;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.CircleImageView;

public class NotifyMeFindDevice extends Dialog {

    private TextView textView;
    private CircleImageView imageView;
    private ImageView signalImageView ;
    private String text;
    private Drawable img;

    private boolean signalShow = false;
    private Button ok;
    private Button cancel;

    private String leftBtnText;
    private String rightBtnText;
    private DialogInterface.OnClickListener onClickListener;

    /**
     * Uses the NotifyMeFindDevice style unless a theme is given.
     */
    public NotifyMeFindDevice(Context context) {
        super(context, R.style.NotifyMeFindDevice);
    }

    public NotifyMeFindDevice(Context context, int theme) {
        super(context, theme);
    }

    protected NotifyMeFindDevice(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notify_me_find_device);

        textView = (TextView) findViewById(R.id.notify_me_find_device_text);
        imageView = (CircleImageView) findViewById(R.id.notify_me_find_device_head);
        signalImageView = (ImageView)findViewById(R.id.notify_me_signal_image);
        // signalShow carries over a bindSignal call made before the views existed.
        if (signalShow) {
            signalImageView.setVisibility(View.VISIBLE);
        }

        ok = (Button)findViewById(R.id.notify_me_find_ok);
        if (leftBtnText != null) {
            ok.setText(leftBtnText);
        }


        cancel = (Button)findViewById(R.id.notify_me_find_cancel);
        if (rightBtnText != null) {
            cancel.setText(rightBtnText);
        }

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    onClickListener.onClick(NotifyMeFindDevice.this,0);
                }
                NotifyMeFindDevice.this.dismiss();
            }
        });


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    onClickListener.onClick(NotifyMeFindDevice.this,1);
                }
                NotifyMeFindDevice.this.dismiss();
            }
        });

        if (text != null ) {
            textView.setText(text);
        }

        if (img != null) {
            imageView.setImageDrawable(img);
        }
    }

    public void setText(String text) {
        // A null text is ignored and the current text stays, while setImage stores null as well.
        if (text != null) {
            if (textView != null) {
                textView.setText(text);
            }
            this.text = text;
        }
    }

    public void setImage(Drawable drawable) {
        if (imageView != null) {
            imageView.setImageDrawable(drawable);
        }
        img = drawable;
    }

    public void setLeftButtonText(String text) {
        leftBtnText = text;
        if (ok != null) {
            ok.setText(leftBtnText);
        }
    }

    public void setRightButtonText(String text) {
        rightBtnText = text;
        if (cancel != null) {
            cancel.setText(rightBtnText);
        }
    }

    public void bindSignal(String mac) {
        if (mac != null) {
            signalShow = true;
            if (signalImageView != null) {
                signalImageView.setVisibility(View.VISIBLE);
            }
            final BluetoothDataCache bluetoothDataCache = (BluetoothDataCache)CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
            // The binding is registered with this dialog as its owner. Each rssi change posts to
            // the main thread and swaps in the drawable the bluetooth cache returns for its
            // signal.
            CacheContainer.getInstance().bind(mac, "rssi", this, CacheContainer.CacheType.BLUETOOTH_CACHE, new CacheValueChangedInterface() {
                @Override
                public void valueChanged(Object user, Object older, Object newer) {
                    ThreadDispatch.asyncMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The icon view is null until onCreate, so changes that arrive earlier
                            // are dropped; onCreate makes the icon visible but sets no picture
                            // until the next change.
                            if (signalImageView != null) {
                                signalImageView.setImageDrawable(bluetoothDataCache.getRSSIDrawable());
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * One listener serves both buttons despite the name; the which argument tells them apart.
     */
    public void setOnLeftClick(OnClickListener onOkClick) {
        onClickListener = onOkClick;
    }
}
