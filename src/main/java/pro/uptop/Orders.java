/*
 * Shows one offer, chosen by the apphash extra, and walks the user through its steps: download,
 * install confirmation, launch and next-day launch. onCreate sends a getOffer request, and
 * onLoadContent fills the views and the shared fields idapp, link, referer, onKey, searchKey and
 * picUrl. The button handlers depend on those fields, so they only work once that reply has
 * arrived. Each handler checks the device locally (installed package or running process), then
 * posts an action with the apphash through PostTask. It changes the buttons according to the reply
 * text, and a "complet" reply ends the flow in setComplete.
 */
package pro.uptop;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Orders extends Activity {
/**
 * Offer key from the launching intent. Every request sent from this screen includes it.
 */
String apphash;
String text;
String name;
String price;
TextView tvPrice;
TextView tvText;
TextView tvName;
TextView tvMinutes;
TextView tv2day;
/**
 * Package name of the offered app, taken from the getOffer reply. It is used for the installed
 * check, the running-process search and the launch intent.
 */
String idapp;
Map<String,String> postData;
Button btnInstall;
Button btnLaunch;
Button btnLaunch2day;
Button btnDownload;
/**
 * Download target. If the reply's link is empty, it is replaced by a store details URI for idapp.
 */
String link;
String referer;
ImageView icon;
/**
 * True when the reply's onKey is "1". loadUrl then shows the search dialog instead of opening
 * link.
 */
boolean onKey=false;
String searchKey;
/**
 * Icon URL built in onLoadContent and reused by the search dialog. It stays null if the offer is
 * not active.
 */
String picUrl ;
@Override
protected void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);

setContentView(R.layout.orders);
// The intent must carry extras containing apphash, as Offers provides.
apphash=getIntent().getExtras().getString("apphash");
tvName = (TextView) findViewById(R.id.tvName);
tvText = (TextView) findViewById(R.id.tvText);
tvPrice= (TextView)findViewById(R.id.tvPrice);
tvMinutes= (TextView)findViewById(R.id.tvMinutes);
tv2day= (TextView)findViewById(R.id.tv2day);
btnInstall= (Button)findViewById(R.id.btnInstall);
btnLaunch= (Button)findViewById(R.id.btnLaunch);
btnLaunch2day= (Button)findViewById(R.id.btnLaunch2day);
// The next-day button starts hidden and disabled, and the download button disabled. Only the offer
// data loaded below can show or enable them.
btnLaunch2day.setEnabled(false);
btnLaunch2day.setVisibility(View.GONE);
btnDownload= (Button)findViewById(R.id.btnDownload);
btnDownload.setEnabled(false);
icon= (ImageView)findViewById(R.id.icon);
tvName.setText(name);
tvText.setText(text);
tvPrice.setText(price);

postData = new HashMap<String,String>();
postData.put("apphash",apphash);
postData.put("action","getOffer");
// The request runs asynchronously. Until its reply arrives, the buttons keep the initial state set
// above.
onLoadContent(postData);

}

/**
 * When the reply comes, reads the first element of a JSON array. A missing key throws
 * JSONException part way through, so the views set before that point keep their values and the
 * rest stay as they were; the connection-error toast shows, and the download button stays
 * disabled unless link and referer were read.
 */
public void onLoadContent(Map<String,String> postData){    
PostTask offerTask = new PostTask(this){
@Override
protected void onPostExecute(String result){

  try {
  JSONObject c = new JSONArray(result).getJSONObject(0);
  // Only status "active" fills the whole screen. Any other status takes the reduced branch below,
  // which hides the launch, install and download buttons.
  if (c.getString("status").equals("active")){
      
       tvName.setText(c.getString("name"));
       tvText.setText(c.getString("text"));            
                                                                        

       // With ispPrice "5" and launch2day "1": data "101" shows "5 p. 00:00", and "202" shows "5
       // p. 1 day". Any other data shows "5 p. <data>" if launchStat is "1", or "5 p. 1 day"
       // otherwise.
       if (c.getString("launch2day").equals("1")){                 
           btnLaunch2day.setVisibility(View.VISIBLE);                 
           if(c.getString("data").equals("101")){                              
            tvPrice.setText(c.getString("ispPrice")+" p. 00:00");
                                                
           }
           else if(c.getString("data").equals("202")){
            tvPrice.setText(c.getString("ispPrice")+" p. 1 day");}
           else{
               if (c.getString("launchStat").equals("1")){
                   tvPrice.setText(c.getString("ispPrice")+" p. "+c.getString("data"));
               }
               else{
                   tvPrice.setText(c.getString("ispPrice")+" p. 1 day");
               }        
           }
       }

       else{
           tvPrice.setText(c.getString("ispPrice")+" р.");                   
           tv2day.setVisibility(View.GONE);
       }
       // An onKey of "1" stores the search query for loadUrl. Otherwise onKey keeps its previous
       // value, which starts as false.
       if(c.getString("onKey").equals("1")){
         onKey=true; 
         searchKey=c.getString("searchKey");
       }
       
       picUrl ="http://offers-panel.example/panel/imgapp/"+c.getString("imgs");
       Picasso.with(Orders.this).load(picUrl).into(icon);
       String launch=c.getString("launch");       
       idapp=c.getString("idapp");

       // A launch of "0" means the offer has no launch step, so the launch button and its minutes
       // label are hidden.
       if (launch.equals("0")){                 
                   btnLaunch.setVisibility(View.GONE);
                   tvMinutes.setVisibility(View.GONE);
               }

       link=c.getString("link");
       referer=c.getString("referer");                                                                                                                                                                         
       if (link.length()==0){
           link= "market://details?id="+c.getString("idapp");
       }           
       // Download is enabled only after link and referer are both read. A JSONException earlier in
       // this block leaves it disabled.
       btnDownload.setEnabled(true);

       // An install already recorded by the server locks the install button as done and hides the
       // download button.
       if (c.getString("install").equals("1")){                 
           btnInstall.setBackgroundResource(R.drawable.button_pressed);
           btnInstall.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ok, 0);
           btnInstall.setEnabled(false);
           btnDownload.setVisibility(View.GONE);
       }

       // An already recorded launch locks the launch button. The next-day button is enabled only
       // when data is "101". For any other data, its text shows the remaining time from data.
       if (c.getString("launchStat").equals("1")){
                
                  btnLaunch.setBackgroundResource(R.drawable.button_pressed);
                  btnLaunch.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ok, 0);
                  btnLaunch.setEnabled(false);


                  if(c.getString("data").equals("101")){  
                   btnLaunch2day.setEnabled(true); 
                  }                 
                  else{
                      
                   btnLaunch2day.setText("Время до запуска: "+c.getString("data")+"\n"+getString(R.string.orders_lay_btn_launch2day));
                  
                  }
       }
  }
  
  else {
       // For an inactive offer only the name, price, icon and a not-active message are shown.
       // idapp, link and referer keep their previous values.
       tvName.setText(c.getString("name"));
       tvPrice.setText(c.getString("ispPrice")+" р.");                   

       btnLaunch.setVisibility(View.GONE);
       btnInstall.setVisibility(View.GONE);
       btnDownload.setVisibility(View.GONE);
       Picasso.with(Orders.this).load("http://offers-panel.example/panel/imgapp/"+c.getString("imgs")).into(icon);
       tvText.setText(R.string.orders_not_active); 
  }
  } 
  catch (JSONException e) {e.printStackTrace();
       Toast.makeText(getApplicationContext(), R.string.main_error_connect, Toast.LENGTH_LONG).show();}
}};
// The shared postData passed in is the map that this reply answers.
offerTask.execute(postData);
}

/**
 * Reports "found" or "notfound" under setStateStatus, depending on whether idapp is installed,
 * then picks where to send the user. It needs idapp, link and referer from onLoadContent.
 */
public void loadUrl(View v){
postData = new HashMap<String,String>();
postData.put("apphash",apphash);                              
postData.put("action","setStateStatus");
if(Utils.checkApp(Orders.this, getPackageManager(),idapp)){ 
  
  postData.put("status","found");
  PostTask pt = new PostTask(this);        
  pt.execute(postData);
  btnLaunch.setVisibility(View.GONE);
  btnInstall.setVisibility(View.GONE);
  btnDownload.setVisibility(View.GONE);
  // An installed package opens link only when idapp is this app's own package. For any other
  // installed package, the text switches to the not-active message and nothing is opened.
  if (idapp.equals("pro.uptop")){           
           startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
  }
  else{
       tvText.setText(R.string.orders_not_active);
  }
}
else{
  
  postData.put("status","notfound");
  PostTask pt = new PostTask(Orders.this);        
  pt.execute(postData); 
  // When the app is not installed, a search-key offer shows the store search dialog and ignores
  // link.
  if (onKey){
     showCustomdialog(searchKey, picUrl);           
  }
  else{
      // A referer that contains "http" anywhere sends both link and referer to the Browser
      // activity, started in a new task. Otherwise link opens through ACTION_VIEW.
      if(referer.contains("http")){
           
           Intent fullIntent = new Intent(this, Browser.class);
           fullIntent.putExtra("link",link);
           fullIntent.putExtra("referer",referer);
           fullIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
           startActivity(fullIntent);
 
          }  

      else{
            
           startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
      }
  }
}
}

	/**
	 * The YES button opens a store search for key, encoded for the query.
	 */
	void showCustomdialog(final String key,final String imgUrl){
		final Dialog dialog = new Dialog(Orders. this);
		dialog. setContentView(R. layout.dialog_yes_no);
		dialog. setTitle("Внимание!");
		TextView caption = (TextView) dialog.findViewById(R. id.dialogTextViewCaption);
		// The caption is a four-step instruction with key placed inside quotes, so the user can
		// type the same query by hand.
		caption.setText("1) Откройте приложение Google Play (Play Market)."
				+ "\n" +  "2) Введите в строку поиска запрос \"" 
				+   key +  "\"."
				+ "\n" + "3)Найдите приложение с иконкой из этого задания и установите его."
				+ "\n" + "4)Выполните остальные пункты задания и подтвердите установку."); 
		
		 ImageView mImage = (ImageView) dialog.findViewById(R.id.imageView);
  		
		 // imgUrl is picUrl from the offer, so the dialog shows the same icon as the screen.
		 Picasso.with(Orders. this).load(imgUrl).into(mImage);
		 Button dialogButtonYES = (Button) dialog.findViewById(R. id.dialogButtonYES);
   		dialogButtonYES.setOnClickListener(new View.OnClickListener() {
   			@Override
   			public void onClick(View v) {
   				dialog. dismiss();
   				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q="+Uri.encode(key))));
   			}
   		});
		 dialog. show();		
	}


	
	
/**
 * Reports only when checkApp finds the package. When the reply comes, "OK" locks the button,
 * "complet" also finishes the offer, and any other reply shows a connection error.
 */
public void onInstall(View v){ 
     if(Utils.checkApp(Orders.this, getPackageManager(),idapp)){
            Toast.makeText(this, R.string.orders_good_install, Toast.LENGTH_SHORT).show();
            // A local map is used here, so the shared postData field is left unchanged.
            Map<String,String> postData = new HashMap<String,String>();
            postData.put("action","setInstall");
            postData.put("apphash",apphash);    
            PostTask installTask = new PostTask(this){
            @Override
            protected void onPostExecute(String result){
                 if(result.equals("OK")){
                            btnInstall.setBackgroundResource(R.drawable.button_pressed);
                            btnInstall.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ok, 0);
                            btnInstall.setEnabled(false);
                 }
                 else{ if (result.equals("complet")){
                          btnInstall.setBackgroundResource(R.drawable.button_pressed);
                          btnInstall.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ok, 0);
                          btnInstall.setEnabled(false);
                          setComplete();
                       }
                       else{
                           Toast.makeText(getApplicationContext(), R.string.main_error_connect, Toast.LENGTH_LONG).show();
                       }
                 }
            }};
            installTask.execute(postData);
    }
    else{Toast.makeText(this, R.string.orders_bad_install, Toast.LENGTH_SHORT).show();}
}


public void onLaunch(View v){
     // found becomes 1 if any running process name equals idapp. The loop does not stop at the
     // first match, which doesn't change the result.
     Integer found = 0;
     // Check whether the offered app is already running
     ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
     List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
     for (int i = 0; i < procInfos.size(); i++) {
          if (procInfos.get(i).processName.equals(idapp))
          {
                found=1;
          }
     }
     // A running app is reported straight away. Otherwise the app is launched first and reported
     // only if starting it throws nothing.
     if (found==1){
            Toast.makeText(getApplicationContext(), R.string.orders_good_launch, Toast.LENGTH_LONG).show();
            Map<String,String> postData = new HashMap<String,String>();
            postData.put("action","setLaunch");
            postData.put("apphash",apphash);    
            // "complet" locks the launch button and ends the offer. "OK" locks it, shows the
            // next-day notice and sets the next-day button to a 24:00 countdown. Any other reply
            // shows a connection error and leaves the button enabled.
            PostTask launchTask = new PostTask(this){
            @Override
            protected void onPostExecute(String result){
                  if (result.equals("complet")){
                                       btnLaunch.setBackgroundResource(R.drawable.button_pressed);
                                       btnLaunch.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ok, 0);
                                       btnLaunch.setEnabled(false);
                                       setComplete();}
                  else{if (result.equals("OK")){
                                          btnLaunch.setBackgroundResource(R.drawable.button_pressed);
                                          btnLaunch.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ok, 0);
                                          btnLaunch.setEnabled(false);
                                          Toast.makeText(getApplicationContext(), R.string.launch2day, Toast.LENGTH_LONG).show();
                                          tv2day.setText(R.string.launch2day);
                                          btnLaunch2day.setText("Время до запуска: 24:00 \n"+getString(R.string.orders_lay_btn_launch2day));
                                         }
                       else{Toast.makeText(getApplicationContext(), R.string.main_error_connect, Toast.LENGTH_LONG).show();}
                      }
            }};
            launchTask.execute(postData);
    }
     
    else{
        try {
              // Any exception while getting or starting the launch intent skips the report below
              // and shows orders_bad_launch instead.
              Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(idapp);
              startActivity(LaunchIntent);
             
                    Toast.makeText(getApplicationContext(), R.string.orders_good_launch, Toast.LENGTH_LONG).show();
                    Map<String,String> postData = new HashMap<String,String>();
                    postData.put("action","setLaunch");
                    postData.put("apphash",apphash);    
                    PostTask launchTask = new PostTask(this){
                    @Override
                    protected void onPostExecute(String result){
                                if (result.equals("complet")){
                                                     btnLaunch.setBackgroundResource(R.drawable.button_pressed);
                                                     btnLaunch.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ok, 0);
                                                     btnLaunch.setEnabled(false);
                                                     setComplete();}
                               else{if (result.equals("OK")){
                                                         btnLaunch.setBackgroundResource(R.drawable.button_pressed);
                                                         btnLaunch.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ok, 0);
                                                         btnLaunch.setEnabled(false);
                                                         Toast.makeText(getApplicationContext(), R.string.launch2day, Toast.LENGTH_LONG).show();
                                                         tv2day.setText(R.string.launch2day);
                                                         btnLaunch2day.setText("Время до запуска: 24:00 \n"+getString(R.string.orders_lay_btn_launch2day));
                                                       }
                                     else{Toast.makeText(getApplicationContext(), R.string.main_error_connect, Toast.LENGTH_LONG).show();}
                                    }
                    }};
                    launchTask.execute(postData);
        } catch (Exception e) {
              Toast.makeText(getApplicationContext(), R.string.orders_bad_launch, Toast.LENGTH_LONG).show();
          }
    }
}

/**
 * Same running-process check and launch fallback as onLaunch, but it posts setLaunch2day. A
 * "complet" reply locks the next-day button and ends the offer, "424" shows the next-day error
 * message, and any other reply shows a connection error.
 */
public void onLaunch2Day(View v){
     Integer found = 0;
     ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
     List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
     for (int i = 0; i < procInfos.size(); i++) {
          if (procInfos.get(i).processName.equals(idapp))
          {
                found=1;
          }
     }
     if (found==1){
            Toast.makeText(getApplicationContext(), R.string.orders_good_launch, Toast.LENGTH_LONG).show();
            Map<String,String> postData = new HashMap<String,String>();
            postData.put("action","setLaunch2day");
            postData.put("apphash",apphash);    
            PostTask launchTask = new PostTask(this){
            @Override
            protected void onPostExecute(String result){
                if (result.equals("complet")){
                                        btnLaunch2day.setBackgroundResource(R.drawable.button_pressed);
                                        btnLaunch2day.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ok, 0);
                                        btnLaunch2day.setEnabled(false);
                                        setComplete();
                } 
                else{
                     if(result.equals("424")){
                                             Toast.makeText(getApplicationContext(),R.string.error_lay_btn_launch2day, Toast.LENGTH_LONG).show();
                     }
                     else{Toast.makeText(getApplicationContext(),R.string.main_error_connect, Toast.LENGTH_LONG).show();}
                }
            }};
            launchTask.execute(postData);

    }
    else{
         try {
          
             // If getting or starting this intent throws, no setLaunch2day request is sent and
             // only the bad-launch toast appears.
             Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(idapp); 
             startActivity(LaunchIntent);
             
             Toast.makeText(getApplicationContext(),R.string.orders_good_launch, Toast.LENGTH_LONG).show();
             Map<String,String> postData = new HashMap<String,String>();
             postData.put("action","setLaunch2day");
             postData.put("apphash",apphash);    
             PostTask launchTask = new PostTask(this){
             @Override
             protected void onPostExecute(String result){
                 if (result.equals("complet")){
                                         btnLaunch2day.setBackgroundResource(R.drawable.button_pressed);
                                         btnLaunch2day.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ok, 0);
                                         btnLaunch2day.setEnabled(false);
                                         setComplete();
                 } 
                 else{
                      if(result.equals("424")){
                                              Toast.makeText(getApplicationContext(), R.string.error_lay_btn_launch2day, Toast.LENGTH_LONG).show();
                      }
                      else{Toast.makeText(getApplicationContext(), R.string.main_error_connect, Toast.LENGTH_LONG).show();}}
             }};
             launchTask.execute(postData);
         } catch (Exception e) {
             Toast.makeText(getApplicationContext(),R.string.orders_bad_launch, Toast.LENGTH_LONG).show();
         }
    }
}

/**
 * Called only after a "complet" reply. It opens TabOffers again with getoffers set to "null", the
 * same string Offers treats as a signal to fetch the list from the server.
 */
public void setComplete(){
     Toast.makeText(getApplicationContext(), R.string.orders_complete, Toast.LENGTH_LONG).show();
     Intent tabOffers = new Intent(Orders.this,TabOffers.class);
     tabOffers.putExtra("getoffers", "null");
     startActivity(tabOffers);
}
}
