package pro.uptop;

/** One offer of the panel's list; Gson fills the fields by name. */
public class JsonObj {
String apphash;
String idapp;
String imgs;
String name;
String launch2day;
String data;
String ispPrice;
}
