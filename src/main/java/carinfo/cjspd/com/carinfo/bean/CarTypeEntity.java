/*
 * Pairs a value with its unit, both empty strings by default.
 */
package carinfo.cjspd.com.carinfo.bean;

public class CarTypeEntity {
    public String value = "";
    public String unit = "";
}
