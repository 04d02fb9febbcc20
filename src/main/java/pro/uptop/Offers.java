/*
 * Shows the list of offers inside a tab whose parent activity supplies the starting data as a
 * string. That string is either an error code, "404", the literal "null" (which triggers a
 * getOffers request through PostTask), or a JSON array that Gson turns into JsonObj rows. The rows
 * are stored in the shared json field, which the inner adapter reads by position to draw icon,
 * name and price. Binding a row whose package is already installed also reports that offer to the
 * server. Tapping a row opens Orders with that row's apphash.
 */
package pro.uptop;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

public class Offers extends ListActivity {
myAdapter mAdapter;
/**
 * Parsed offer rows, set by one of the two parse branches in onCreate. The adapter indexes into it
 * directly, so it must be assigned before setListAdapter is called.
 */
JsonObj[] json;
String getOffers;
Map<String,String> postData;

@Override
public void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);

// The parent must be a TabOffers or this cast throws. Its string selects one of four cases,
// checked in order: "403" or "error", then "404", then "null", and anything else is parsed as
// JSON.
getOffers= ((TabOffers)getParent()).getOffers();

if (getOffers.equals("403") | getOffers.equals("error")){Toast.makeText(getApplicationContext(), "Error Connection", Toast.LENGTH_LONG).show();}
else if(getOffers.equals("404")){

      // For "404" a dialog that can't be dismissed by back or outside taps is shown, and its only
      // button closes it. No adapter is set, so the list stays empty.
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
       builder.setTitle(R.string.offers_title_dialog)
       .setMessage(R.string.done_body_dialog)
       .setIcon(R.drawable.ic_launcher)
       .setCancelable(false)
       .setNegativeButton(R.string.done_btn_dialog_close,
        new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
             dialog.cancel();
        }
       });
       AlertDialog alert = builder.create();
       alert.show();
}

else if(getOffers.equals("null")){
       
       postData = new HashMap<String,String>();
       postData.put("action","getOffers");
       // The reply is checked for the same codes as the parent's string, so a freshly fetched list
       // and a preloaded one end in the same Gson parse and adapter setup.
       PostTask pt = new PostTask(this){
       @Override
       protected void onPostExecute(String res){
       if (res.equals("403") | res.equals("error")){Toast.makeText(getApplicationContext(), "Error Connection", Toast.LENGTH_LONG).show();}
       else if(res.equals("404")){
           
           AlertDialog.Builder builder = new AlertDialog.Builder(Offers.this);
           builder.setTitle(R.string.offers_title_dialog)
           .setMessage(R.string.done_body_dialog)
           .setIcon(R.drawable.ic_launcher)
           .setCancelable(false)
           .setNegativeButton(R.string.done_btn_dialog_close,
           new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
           dialog.cancel();
             }
           });
           AlertDialog alert = builder.create();
           alert.show();
       }
       else{       
        GsonBuilder builder = new GsonBuilder(); 
        Gson gson = builder.create();
        // The reply must be a JSON array of offer objects. Gson maps its fields by name onto
        // JsonObj.
        json = gson.fromJson(res, JsonObj[].class);
        mAdapter = new myAdapter(Offers.this);
        setListAdapter(mAdapter);}
       }};
       pt.execute(postData);
}
else {
      GsonBuilder builder = new GsonBuilder(); 
      Gson gson = builder.create();
      json = gson.fromJson(getOffers, JsonObj[].class);
      mAdapter = new myAdapter(this);
      setListAdapter(mAdapter);}
}

@Override
protected void onListItemClick(ListView l, View v, int position, long id) {
// Positions map one to one onto json entries, so the clicked position indexes the array directly.
String selection = mAdapter.getApphash(position);

Intent intent = new Intent(Offers.this, Orders.class);
intent.putExtra("apphash", selection);                                  
startActivity(intent);
}

/**
 * Holds no rows of its own: getCount and getView read the activity's json field at call time.
 * getItem and getItemId both return the position itself.
 */
public class myAdapter extends BaseAdapter {
private LayoutInflater mLayoutInflater;

public myAdapter(Context ctx){
mLayoutInflater = LayoutInflater.from(ctx);
}

public int getCount() {
return json.length;
}

public Object getItem(int position) {
return position;
}

public long getItemId(int position) {
return position;
}
public String getApphash(int position){
            return json[position].apphash;
       }

@Override
public View getView(int position, View convertView, ViewGroup parent){ 
       // Report offers whose app is already installed
       if(Utils.checkApp(Offers.this, getPackageManager(),json[position].idapp)){ 
         
             // This runs each time the row is bound, including rebinds while scrolling, so one
             // offer can be reported several times. It also replaces the activity's shared
             // postData map.
             postData = new HashMap<String,String>();
             postData.put("apphash",json[position].apphash);                              
             postData.put("action","setStateStatus");
             postData.put("status","found");
        
            PostTask pt = new PostTask(Offers.this);        
            pt.execute(postData);

            }
       // A recycled row view is reused as given. Every field is overwritten below, so no data from
       // an earlier offer stays visible.
       if (convertView == null){       	
               convertView = mLayoutInflater.inflate(R.layout.offers_listview, null);
       }   
       ImageView image = (ImageView) convertView.findViewById(R.id.icon);
       Picasso.with(Offers.this).load("http://offers-panel.example/panel/imgapp/"+json[position].imgs).into(image);
       TextView label = (TextView) convertView.findViewById(R.id.label);
       label.setText(json[position].name); 
       TextView price = (TextView) convertView.findViewById(R.id.price);
       // Price text depends on launch2day and data. With ispPrice "5": data "101" gives "5 p.
       // 00:00", "202" gives "5 p. 1 day", any other value such as "12:30" gives "5 p. 12:30", and
       // launch2day other than "1" gives "5 p.".
       if (json[position].launch2day.equals("1")){
          if(json[position].data.equals("101")){                              
            price.setText(json[position].ispPrice+" p. 00:00");                    
          } 
          else if(json[position].data.equals("202")){
            
            price.setText(json[position].ispPrice+" p. 1 day");
          } 
          else{
            
           price.setText(json[position].ispPrice+" p. "+json[position].data);
          }
       }
       else{
           price.setText(json[position].ispPrice+" p."); 
       }  

return convertView;
}}
}
