/*
 * Screen for finding a device named by the "mac" intent extra, combining a compass, the phone's
 * current province and city, and a signal-strength icon. onCreate wires the views, requests an
 * address for MapManager's stored position, and binds to the device's "rssi" value in the
 * Bluetooth cache. Both callbacks post to the main thread before touching views. The orientation
 * listener is registered in onResume and removed in onPause, and each reading rotates the compass
 * and updates the degree and direction text.
 */
package cn.galmeria.antilost;

import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galmeria.cache.CacheContainer;
import cn.galmeria.cache.CacheValueChangedInterface;
import cn.galmeria.cache.ResourceCache;
import cn.galmeria.manager.CommonCallback;
import cn.galmeria.map.MapManager;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.ToastUtil;
import cn.galmeria.util.BaseActivity;

import com.amap.api.services.geocoder.RegeocodeAddress;

public class SearchDeviceActivity extends BaseActivity implements SensorEventListener
{
  private String mac;

  // 定义Sensor管理器
  private SensorManager sensorManager;
  private Sensor oriSensor;
  /**
   * Angle the compass image was last left at, used as the start of the next animation so the dial
   * turns on from where it stopped.
   */
  private float currentDegree = 0;
  private ImageView compassImage;
  private ImageView signalImage;
  private TextView degreeText;
  private TextView orientionText;
  private TextView proviceText;
  private TextView cityText;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search_device);
    setNavigation(R.id.search_device_navigation);
    mac = getIntent().getStringExtra("mac");

    // 获得传感器管理器
    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    oriSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    // A missing orientation sensor only shows a long toast; setup continues, so the address and
    // signal still display.
    if(oriSensor == null)
    {
      ToastUtil.show("您的手机不支持指南针", Toast.LENGTH_LONG);
    }

    compassImage = (ImageView)findViewById(R.id.search_device_compass);
    signalImage = (ImageView)findViewById(R.id.search_device_signal);

    degreeText = (TextView)findViewById(R.id.search_device_degree_text);
    orientionText = (TextView)findViewById(R.id.search_device_orient_text);
    proviceText = (TextView)findViewById(R.id.search_device_province_text);
    cityText = (TextView)findViewById(R.id.search_device_city_text);

    // Reverse-geocodes the stored latitude, longitude and radius; the result is posted to the main
    // thread before any text is set.
    MapManager.getInstance().getAddress(MapManager.getLat(), MapManager.getLon(),
        (float)MapManager.getRadius(), new CommonCallback()
    {
      @Override
      public void callback(boolean result, final Object data)
      {
        ThreadDispatch.asyncMainThread(new Runnable()
        {
          @Override
          public void run()
          {
            if(data != null)
            {
              RegeocodeAddress address = (RegeocodeAddress)data;
              proviceText.setText(address.getProvince());
              String city = address.getCity();
              // When no city comes back (null or empty), the province is shown in the city field
              // as well.
              if(city == null || "".equals(city))
                cityText.setText(address.getProvince());
              else
                cityText.setText(city);
            }
          }
        });
      }
    });

    // Keyed by the device's mac, this fires whenever the cached "rssi" value changes, with this
    // activity as the bound user; the new value is cast to Integer.
    CacheContainer.getInstance().bind(mac, "rssi", this, CacheContainer.CacheType.BLUETOOTH_CACHE, new CacheValueChangedInterface()
    {
      @Override
      public void valueChanged(Object user, Object older, final Object newer)
      {
        ThreadDispatch.asyncMainThread(new Runnable()
        {
          @Override
          public void run()
          {
            Integer rssi = (Integer)newer;
            signalImage.setImageDrawable(getDrawableByRssi(rssi));
          }
        });
      }
    });
  }

  @Override
  protected void onResume()
  {
    // Registering here and unregistering in onPause keeps the sensor listener active only while
    // the screen is in the foreground.
    sensorManager.registerListener(this, oriSensor,
        SensorManager.SENSOR_DELAY_GAME);
    super.onResume();
  }
  @Override
  protected void onPause()
  {
    sensorManager.unregisterListener(this);
    super.onPause();
  }

  @Override
  public void onSensorChanged(SensorEvent event)
  {
    if(event.sensor.getType() == Sensor.TYPE_ORIENTATION)
    {
      // get the angle around the z-axis rotated
      float degree = event.values[0];
      // Rotates about the image centre (0.5, 0.5 relative to itself) from the last angle to minus
      // the heading, so the dial turns against the phone's rotation.
      RotateAnimation ra = new RotateAnimation( // create the animation
          currentDegree, // rotate from the current degree to -degree
          -degree, Animation.RELATIVE_TO_SELF, 0.5f,
          Animation.RELATIVE_TO_SELF, 0.5f);
      ra.setDuration(210); // set duration to 210 ms
      ra.setFillAfter(true); // keep result after animation
      compassImage.startAnimation(ra);
      // save the current degree
      currentDegree = -degree;
      // The int cast truncates, so a heading of 359.7 shows as 359°.
      degreeText.setText((int)degree + "°");
      // Buckets the heading: above 315 or at most 45 is north, (225, 315] west, (135, 225] south,
      // (45, 135] east. For example, 200 falls through to south.
      if(degree > 315)
        orientionText.setText("北");
      else if(degree > 225)
        orientionText.setText("西");
      else if(degree > 135)
        orientionText.setText("南");
      else if(degree > 45)
        orientionText.setText("东");
      else
        orientionText.setText("北");
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy)
  {

  }

  /**
   * Maps signal strength to one of eleven icons, checked from the top so the first bound that
   * matches wins. For example, -67 fails > -65 but passes > -70, giving s_8. Values of -10 or more
   * and -100 or less both get s_0.
   */
  public Drawable getDrawableByRssi(int rssi)
  {
    if(rssi >= -10)
      return ResourceCache.getDrawableByResource(R.drawable.s_0);
    else if(rssi > -60)
      return ResourceCache.getDrawableByResource(R.drawable.s_10);
    else if(rssi > -65)
      return ResourceCache.getDrawableByResource(R.drawable.s_9);
    else if(rssi > -70)
      return ResourceCache.getDrawableByResource(R.drawable.s_8);
    else if(rssi > -74)
      return ResourceCache.getDrawableByResource(R.drawable.s_7);
    else if(rssi > -78)
      return ResourceCache.getDrawableByResource(R.drawable.s_6);
    else if(rssi > -83)
      return ResourceCache.getDrawableByResource(R.drawable.s_5);
    else if(rssi > -88)
      return ResourceCache.getDrawableByResource(R.drawable.s_4);
    else if(rssi > -92)
      return ResourceCache.getDrawableByResource(R.drawable.s_3);
    else if(rssi > -96)
      return ResourceCache.getDrawableByResource(R.drawable.s_2);
    else if(rssi > -100)
      return ResourceCache.getDrawableByResource(R.drawable.s_1);
    else
      return ResourceCache.getDrawableByResource(R.drawable.s_0);
  }


}
