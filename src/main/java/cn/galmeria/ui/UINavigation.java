/*
 * A reusable navigation bar that inflates the navigation layout into itself, with a title, a left
 * image button and, on the right, a text button or an image button. The two right-side setters
 * each show one of these and set the other to GONE. Clicks on the left button call leftClick, and
 * clicks on either right button call rightClick, on a listener held through a WeakReference, so
 * the bar does not keep its owner alive. Clicks are dropped while no listener is set or after it
 * has been collected.
 */
package cn.galmeria.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galmeria.antilost.R;

import java.lang.ref.WeakReference;

public class UINavigation extends LinearLayout{
	private View layout;
	private WeakReference<UINavigationInterface> nav;
	private TextView title;
	private String title_text;
	private ImageButton leftImageBtn;
	private ImageButton rightImageBtn;
	private Button rightBtn;
	public void setListener(UINavigationInterface inter){
		nav = new WeakReference<UINavigationInterface>(inter);
	}
	public void setRightButtonText(String text){
		rightImageBtn.setVisibility(View.GONE);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText(text);
	}
	public void setRightButtonImage(int res){
		rightImageBtn.setVisibility(View.VISIBLE);
		rightBtn.setVisibility(View.GONE);
		rightImageBtn.setImageResource(res);
	}
	public void setTitle(String text){
		title.setText(text);
	}
	public void setLeftButtonImage(int res){
		leftImageBtn.setImageResource(res);
	}
	/**
	 * INVISIBLE rather than GONE keeps the button's space in the bar.
	 */
	public void setLeftVisible(boolean left){
    	leftImageBtn.setVisibility(left ? View.VISIBLE : View.INVISIBLE);
    }
    public void setRightVisible(boolean right){
    	// Only a right button that is not GONE is toggled, so hiding and showing keeps the
    	// text-or-image choice made by the setters.
    	if(rightBtn.getVisibility() != View.GONE){
    		rightBtn.setVisibility(right ? View.VISIBLE : View.INVISIBLE);
    	}
    	if(rightImageBtn.getVisibility() != View.GONE){
    		rightImageBtn.setVisibility(right ? View.VISIBLE : View.INVISIBLE);
    	}
    }
	public UINavigation(Context context) {
		super(context);
		initView();
	}
	public UINavigation(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public UINavigation(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		// title_text has to be read here, before initView, because initView copies it into the
		// title view.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UINavigation, defStyle, 0);
		// In the one-argument constructor the title stays null and shows empty.
		title_text = a.getString(R.styleable.UINavigation_navTitle);
		a.recycle();
		initView();
	}
	@SuppressLint("InflateParams")
	private void initView(){
		// Inflating with a null root ignores the layout's own root parameters, so addView sets
		// MATCH_PARENT in both directions explicitly.
		layout = LayoutInflater.from(getContext()).inflate(R.layout.navigation, null);
		this.addView(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		leftImageBtn = (ImageButton)layout.findViewById(R.id.navigation_left_image_btn);
		rightImageBtn= (ImageButton)layout.findViewById(R.id.navigation_right_image_btn);
		rightBtn = (Button)layout.findViewById(R.id.navigation_right_btn);
		title = (TextView)layout.findViewById(R.id.navigation_title);
		title.setText(title_text);
		leftImageBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// nav stays null until setListener is called, and get() returns null once the
				// listener has been garbage collected.
				if(nav != null){
					UINavigationInterface inter = nav.get();
					if(inter != null)
						inter.leftClick();
				}
			}
		});
		rightImageBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(nav != null){
					UINavigationInterface inter = nav.get();
					if(inter != null)
						inter.rightClick();
				}
			}
		});
		rightBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(nav != null){
					UINavigationInterface inter = nav.get();
					if(inter != null)
						inter.rightClick();
				}
			}
		});
	}
}
