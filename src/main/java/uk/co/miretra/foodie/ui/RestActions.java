/*
 * Turns a restaurant's fields into Android intents for the map, dialer, browser, mail and share
 * targets, each started from the Context passed in. The methods share no state: each builds its
 * URI or extras from its arguments and hands the intent straight to startActivity.
 */
package uk.co.miretra.foodie.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import uk.co.miretra.foodie.Restaurant;

public class RestActions {
    static void showmap(Restaurant curr, Context act){
        // The coordinates appear twice, once as the map centre and once as the query, with the
        // name in parentheses as the pin label. For example, 51.5, -0.1 and Cafe give
        // geo:51.5,-0.1?q=51.5,-0.1(Cafe).
        @SuppressLint("DefaultLocale") String uri = "geo:"+curr.getLatitude()+","+curr.getLongitude()+"?q="+curr.getLatitude()+","+curr.getLongitude()+"("+ curr.getName()+")";
        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    static void call(Restaurant curr, Context act) {
        String dialUrl="tel:"+curr.getPhone();
        act.startActivity(new Intent(Intent.ACTION_DIAL,Uri.parse(dialUrl)));
    }
    static void showlink(String url, Context act){
        if (url != null && url.length()>0 && !url.contains("://")) {
            url = "https://" + url;
        }
        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
    static void sendmail(Restaurant curr, Context act){
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ curr.getEmail()});
        act.startActivity(Intent.createChooser(emailIntent,"Send mail..."));
    }

    static void share(Restaurant r,Context act){
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Restaurant details");
        // The body has the name, address, phone, email and web URL on separate lines, skipping
        // empty fields, and then two fixed link lines.
        StringBuilder shareBody=new StringBuilder();
        shareBody.append(r.getName());
        String addr=r.getFullAddress().toString();
        if(addr!=null && addr.length()>0)
            shareBody.append("\n").append(addr);
        if (!isEmpty(r.getPhone()))
            shareBody.append("\n").append(r.getPhone());
        if (!isEmpty(r.getEmail()))
            shareBody.append("\n").append(r.getEmail());
        if (!isEmpty(r.getUrl())){
            shareBody.append("\n");
            if (!r.getUrl().contains("://"))
                shareBody.append("https://");
            shareBody.append(r.getUrl());
        }
        // Every character of the city, zip code and name other than an ASCII letter, digit or
        // slash becomes an underscore, so a city of St Ives contributes St_Ives.
        shareBody
                .append("\nMichelin https://www.viamichelin.com/web/Restaurant/")
                .append(r.getCity().replaceAll("[^a-zA-Z0-9/]","_")).append('-')
                .append(r.getZipcode().replaceAll("[^a-zA-Z0-9/]","_")).append('-')
                .append(r.getName().replaceAll("[^a-zA-Z0-9/]","_")).append("-")
                .append(r.id).append('-')
                .append(r.productid);
        shareBody
                .append("\nFoodie https://rest.foodie/")
                .append(r.getPoiId()).append('/')
                .append(r.id).append('/')
                .append(r.getLongitude()).append('/')
                .append(r.getLatitude());
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody.toString());
        act.startActivity(Intent.createChooser(sharingIntent,"Share via"));
    }

    /**
     * Only null and zero length count as empty; a string of spaces counts as non-empty.
     */
    static boolean isEmpty(String ph) {
        return (ph==null ||ph.length()==0);
    }
}
