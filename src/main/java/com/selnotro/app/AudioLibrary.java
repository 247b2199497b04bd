/*
 * Keeps a per-profile library of imported audio files and exposes it to page JavaScript. The page
 * calls getTracks and importFiles. importFiles opens the system document picker. importResult
 * copies each picked file into the profile folder on a background thread and appends it to
 * tracks.json. notifyResult then sends the counts and the fresh list back to the page. handle
 * serves a stored file to the WebView by its id. LOCK guards every read and write of tracks.json,
 * and busy allows one import at a time.
 */
package com.selnotro.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebViewAssetLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AudioLibrary implements WebViewAssetLoader.PathHandler{
/**
 * Static, so it is shared by every instance; it keeps track-list reads from interleaving with the
 * append-and-rewrite in importResult.
 */
private static final Object LOCK=new Object();
/**
 * busy is set on the UI thread and cleared on the import thread, hence volatile.
 */
private final Activity activity;private final WebView web;private volatile boolean busy=false;

/**
 * Set by importFiles before the picker opens; importResult reads it, so it relies on importFiles
 * having run first.
 */
private String pendingProfile="main";

public AudioLibrary(Activity activity,WebView web){this.activity=activity;this.web=web;}

// Only an owner may use the "test" library; everyone else gets "main".
private String profile(String p){return "test".equals(p)&&new SupportBridge(web).isOwner()?"test":"main";}

/**
 * Creates the folder on every call if needed, for example files/music-main for profile "main".
 */
private File folder(String p){File d=new File(activity.getFilesDir(),"music-"+p);d.mkdirs();return d;}

/**
 * A missing or unparsable tracks.json reads as an empty list rather than an error.
 */
private JSONArray read(String p)
{try{return new JSONArray(new String(Files.readAllBytes(new File(folder(p),"tracks.json").toPath()),
StandardCharsets.UTF_8));}catch(Exception e){return new JSONArray();}}

/**
 * Writes to tracks.tmp and then moves it over tracks.json, so a write that fails partway leaves
 * the old list in place.
 */
private void write(String p,JSONArray tracks) throws Exception
{File d=folder(p),t=new File(d,"tracks.tmp");
Files.write(t.toPath(),tracks.toString().getBytes(StandardCharsets.UTF_8));
Files.move(t.toPath(),new File(d,"tracks.json").toPath(),StandardCopyOption.REPLACE_EXISTING);}

@JavascriptInterface
public String getTracks(String requested)
{String p=profile(requested);synchronized(LOCK)
{JSONArray out=new JSONArray(),in=read(p);
for(int i=0;i<in.length();i++)try
{JSONObject t=in.getJSONObject(i);String id=t.getString("id");
// A UUID string is 36 characters; entries with another id, with no .audio file, or without id or
// name are left out.
if(id.matches("[0-9a-f-]{36}")&&new File(folder(p),id+".audio").isFile())
out.put(new JSONObject().put("id",id).put("name",t.getString("name")).put("bytes",t.optLong("bytes"))
.put("url","https://appassets.androidplatform.net/music/"+p+"/"+id));
}catch(Exception ignored){}
return out.toString();}}

@JavascriptInterface
public void importFiles(String requested)
{String p=profile(requested);activity.runOnUiThread(()->
{if(busy)return;busy=true;pendingProfile=p;
Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
.setType("audio/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
// With no picker app, busy is reset and the page gets an error at once.
try{activity.startActivityForResult(i,903);}catch(ActivityNotFoundException e)
{busy=false;notifyResult(p,0,0,"No document picker is available.");}
});}

public void importResult(int code,Intent data)
{String p=pendingProfile;if(code!=Activity.RESULT_OK||data==null)
{busy=false;notifyResult(p,0,0,"");return;}

List<Uri>uris=new ArrayList<>();
// A multiple selection arrives as ClipData; a single pick may come only through getData.
if(data.getClipData()!=null)for(int i=0;i<data.getClipData().getItemCount();i++)
uris.add(data.getClipData().getItemAt(i).getUri());
else if(data.getData()!=null)uris.add(data.getData());

new Thread(()->
{int ok=0,fail=0;for(Uri uri:uris)
{File temp=null,audio=null;try
{
 // Only content URIs are accepted; anything else counts as a failure.
 if(!"content".equals(uri.getScheme()))throw new IOException();
 String name="Music track";try(Cursor c=activity.getContentResolver()
  .query(uri,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null))
 {if(c!=null&&c.moveToFirst())name=c.getString(0);}
 // The display name may be null, so it falls back to the default, and it is cut to 180 characters.
 if(name==null)name="Music track";if(name.length()>180)name=name.substring(0,180);
 String mime=activity.getContentResolver().getType(uri);
 // Falls back to the name's extension: "Song.MP3" gives "mp3". If that gives no audio type either,
 // audio/mpeg is used.
 if(mime==null||!mime.startsWith("audio/")){String ext=name.lastIndexOf('.')>=0
  ?name.substring(name.lastIndexOf('.')+1):"";mime=MimeTypeMap.getSingleton()
  .getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));}
 // A random UUID matches the 36-character id pattern that getTracks and handle require.
 if(mime==null||!mime.startsWith("audio/"))mime="audio/mpeg";String id=UUID.randomUUID().toString();
 // Copying into .tmp and renaming afterwards means a half-copied file never carries the .audio
 // name.
 temp=new File(folder(p),id+".tmp");audio=new File(folder(p),id+".audio");long bytes=0;
 try(InputStream in=activity.getContentResolver().openInputStream(uri);
     OutputStream out=new FileOutputStream(temp))
 {if(in==null)throw new IOException();byte[] b=new byte[256*1024];int r;
  while((r=in.read(b))!=-1){out.write(b,0,r);bytes+=r;}}
 // An empty source counts as a failure.
 if(bytes==0)throw new IOException();
 Files.move(temp.toPath(),audio.toPath(),StandardCopyOption.REPLACE_EXISTING);
 // The read, append and write happen under LOCK so they cannot interleave with getTracks or
 // handle.
 synchronized(LOCK){JSONArray tracks=read(p);tracks.put(new JSONObject().put("id",id).put("name",name)
  .put("mime",mime).put("bytes",bytes));write(p,tracks);}ok++;
}catch(Exception ignored){if(temp!=null)temp.delete();if(audio!=null)audio.delete();fail++;}}
// Runs after every URI is tried; three picks with one failure report imported 2, failed 1 and the
// message.
busy=false;notifyResult(p,ok,fail,fail>0?"Some files could not be downloaded. Check your connection and try importing them again.":"");
},"IRON-music-import").start();}

/**
 * The page function is called only if defined; the profile is quoted as a JSON string, and any
 * error here is swallowed.
 */
private void notifyResult(String p,int ok,int fail,String error)
{try{String result=new JSONObject().put("imported",ok).put("failed",fail).put("error",error)
.put("tracks",new JSONArray(getTracks(p))).toString();
web.post(()->{if(!activity.isDestroyed())web.evaluateJavascript(
"window.ironMusicImportResult&&window.ironMusicImportResult("+JSONObject.quote(p)+","+result+")",null);});
}catch(Exception ignored){}}

/**
 * Expects "profile/id", for example "main/" plus a UUID; a "test" path passes only when profile()
 * keeps it "test".
 */
@Override public WebResourceResponse handle(String path)
{String[] p=path.split("/");if(p.length!=2||(!"main".equals(p[0])&&!"test".equals(p[0]))||
!p[1].matches("[0-9a-f-]{36}")||!profile(p[0]).equals(p[0]))return null;
synchronized(LOCK){JSONArray tracks=read(p[0]);for(int i=0;i<tracks.length();i++)try
{JSONObject t=tracks.getJSONObject(i);if(!p[1].equals(t.getString("id")))continue;
// A missing file makes FileInputStream throw, so that entry is skipped and the method falls
// through to null.
File f=new File(folder(p[0]),p[1]+".audio");Map<String,String>h=new HashMap<>();
h.put("Content-Length",String.valueOf(f.length()));h.put("Cache-Control","no-store");
// A stored mime that is not audio is served as audio/mpeg.
h.put("X-Content-Type-Options","nosniff");return new WebResourceResponse(t.getString("mime").startsWith("audio/")?t.getString("mime"):"audio/mpeg",
null,200,"OK",h,new FileInputStream(f));
}catch(Exception ignored){}}
return null;}
}
