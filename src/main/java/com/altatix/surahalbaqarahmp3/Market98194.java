/*
 * Opens the store page named by the Market98194_sublink string resource. It picks the Amazon
 * store, another store app or Google Play according to StoreLauncher, and gives each one an app
 * URI together with a web URL.
 */
package com.altatix.surahalbaqarahmp3;

import android.content.Context;
import android.widget.Toast;

public class Market98194 {
   public void runIntent(Context context) {
      String sublink = context.getApplicationContext().getResources().getString(R.string.Market98194_sublink);
      if(StoreLauncher.isAmazon()) {
         String appId = StoreLauncher.amazonAppId(sublink);
         // With an empty app ID no link is built, and the user sees a toast instead.
         if(appId.length() > 0) {
            String appUri = "amzn://apps/" + appId;
            StoreLauncher.openStoreLink(context, appUri, "http://www.amazon.com/gp/mas/dl/" + appId);
         } else {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
         }
      } else if(StoreLauncher.hasStoreApp()) {
         String storeLink = StoreLauncher.storeLink(context, sublink);
         // A null or empty link opens nothing and, unlike the Amazon branch, shows no message.
         if(storeLink != null && !storeLink.equals("")) {
            StoreLauncher.openStoreLink(context, storeLink, storeLink);
         }
      } else {
         String marketUri = "market://" + sublink;
         // "details?" and "developer?" links live under the apps path on the web store
         if(!sublink.startsWith("details?") && !sublink.startsWith("developer?")) {
            sublink = "http://play.google.com/store/" + sublink;
         } else {
            sublink = "http://play.google.com/store/apps/" + sublink;
         }

         StoreLauncher.openStoreLink(context, marketUri, sublink);
      }

   }
}
