/**
 * Holds eighteen public String fields, on1 to on11 and on14 to on20, with no behaviour; each
 * starts null.
 */
public class TextFields {

    public String on2;
    public String on3;
    public String on1;
    public String on4;
    public String on5;
    public String on6;
    public String on7;
    public String on8;
    public String on9;
    public String on10;
    public String on11;
    public String on14;
    public String on15;
    public String on16;
    public String on17;
    public String on18;
    public String on19;
    public String on20;

    public TextFields() {

    }

}
