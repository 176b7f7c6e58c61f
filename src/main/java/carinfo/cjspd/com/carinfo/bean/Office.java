/*
 * Empty class with no fields or methods.
 */
package carinfo.cjspd.com.carinfo.bean;

public class Office {

}
