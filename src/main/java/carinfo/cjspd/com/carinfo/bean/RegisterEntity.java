/*
 * Describes one row of a registration form by kind (text, picture, plate or submit), title, hint
 * and tag; it defaults to a text row with tag -1.
 */
package carinfo.cjspd.com.carinfo.bean;

public class RegisterEntity {
    public int tag = -1;
    public static int RegisterEntityType_Text = 1;
    public static int RegisterEntityType_Picture = 2;
    public static int RegisterEntityType_Plate = 3;
    public static int RegisterEntityType_Submit = 4;
    public int type = RegisterEntityType_Text;
    public String title = "";
    public String hintStr = "";
}
