package cn.galmeria.bizservice;

interface IBizInterface {
    void call(String id, String method, String param);
    void on(String event);
    void bluetoothNormalMode(boolean normal);
    void GPSNormalMode(boolean normal);
    void getBluetoothLocation();
}
