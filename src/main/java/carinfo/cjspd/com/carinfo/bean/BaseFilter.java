/*
 * Declares a single method that returns a filter string.
 */
package carinfo.cjspd.com.carinfo.bean;

public interface BaseFilter {

    String getFilterStr();
}
