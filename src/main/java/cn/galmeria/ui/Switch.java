/*
 * A two-state control built from an inflated layout holding a label button and a toggle button. A
 * click on either button flips the checked flag, swaps the toggle background between the on and
 * off drawables and notifies the listener. setChecked changes the state and the drawable without
 * notifying. Text, color and size can come from XML attributes, which are read before initView so
 * the inflated label picks them up.
 */
package cn.galmeria.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import cn.galmeria.antilost.R;

public class Switch extends LinearLayout {
    private Button textBtn;
    private Button toggleButton;
    private boolean checked = false;
    /**
     * 0x0 is fully transparent in ARGB, and it is the color applied when no switchTextColor
     * attribute is given.
     */
    private int text_color = 0x0;
    /**
     * Kept in scaled pixels and passed as such to setTextSize.
     */
    private float text_size = 16;
    private String text;
    private CompoundButton.OnCheckedChangeListener onchecked;
    private View layout;

    /**
     * Without attributes the defaults apply: no text, color 0x0 and size 16.
     */
    public Switch(Context context) {
        super(context);
        initView();
    }

    public Switch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public Switch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray obtain = context.obtainStyledAttributes(attrs, R.styleable.Switch, defStyle, 0);
        text = obtain.getString(R.styleable.Switch_switchText);
        text_color = obtain.getColor(R.styleable.Switch_switchTextColor, 0x0);
        // getDimension answers pixels, and initView sets the size in scaled pixels.
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // With the default 16 and a scaledDensity of 2, the fallback is 32 px, which divides back
        // to 16; an attribute of 24 px at that density gives 12.
        text_size = obtain.getDimension(R.styleable.Switch_switchTextSize, text_size * scaledDensity) / scaledDensity;
        obtain.recycle();

        initView();
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener intf) {
        this.onchecked = intf;
    }

    /**
     * Only state and drawable change; unlike a click, no listener is called.
     */
    public void setChecked(boolean ischecked) {

        checked = ischecked;

        if (checked) {
            toggleButton.setBackgroundResource(R.drawable.turn_on);
        } else {
            toggleButton.setBackgroundResource(R.drawable.turn_off);
        }
    }
    
    public void setEnable(boolean enable) {
    	textBtn.setEnabled(enable);
    	toggleButton.setEnabled(enable);
	}
    
    /**
     * Also stores the text for initView, which applies it to the label when the view is built.
     */
    public void setText(String text){
    	if(textBtn != null){
    		textBtn.setText(text);
    	}
    	this.text = text;
    }

    public void setText(int resID){
    	if(textBtn != null){
    		textBtn.setText(resID);
    	}
    	// Resolves the string through UIApplication's context, not this view's own context.
    	this.text = UIApplication.getContext().getString(resID);
    }
    
    private void initView() {
        layout = LayoutInflater.from(getContext()).inflate(R.layout.switch_control, null);
        addView(layout, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        textBtn = (Button) layout.findViewById(R.id.switch_btn);
        if(text != null){
        	 textBtn.setText(text);
        }
        textBtn.setTextColor(text_color);
        textBtn.setTextSize(text_size);
        toggleButton = (Button) layout.findViewById(R.id.switch_toggle);

        textBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons run the same toggle, so tapping the label flips the switch as well.
                checked = !checked;
                sendAction(checked);
            }
        });
        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checked = !checked;
                sendAction(checked);
            }

        });
    }

    private void sendAction(boolean checked) {
        if (checked) {
            toggleButton.setBackgroundResource(R.drawable.turn_on);
        } else {
            toggleButton.setBackgroundResource(R.drawable.turn_off);
        }
        if (onchecked != null) {
            // Null stands in for the CompoundButton argument, since this class is not one, so
            // listeners must rely only on the boolean.
            onchecked.onCheckedChanged(null, checked);
        }
    }
}
