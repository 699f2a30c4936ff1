/*
 * Plain public-field holder for a position, radius, time and last user.
 */
package cn.galmeria.antilost;

public class LatLonRadiusModel {
    public double lat;
    public double lon;
    public float radius;
    public String time;
    public String lastUser;
}
