package cn.galmeria.bizservice;

interface IBizInterface {
    void call(String id, String method, String param);
    void on(String event);
    void bluetoothNormalMode(boolean open);
    void GPSNormalMode(boolean open);
    void getBluetoothLocation();
}
