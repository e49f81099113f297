package com.example.facebookunity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.example.facebook.DialogError;
import com.example.facebook.Facebook;
import com.example.facebook.FacebookError;
import com.example.facebook.Util;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ShareOnFacebook {

	private static ShareOnFacebook m_instance = null;
	
	private static String APP_ID = "YOUR_FACEBOOK_APP_ID"; // <--- PONER EL APP_ID pero debe ser recibido cuando el objeto FB
	//sea creado (o sea primera vez que se llame a la instancia)
	
	private static final String FACEBOOK_ID = "YOUR_FACEBOOK_ID";

	private Facebook facebook;
	private Activity activity;
	private String path;
	private String msjToPost;
	private String urlToGooglePlay;
	//============================= MENSAJE A MOSTRAR ==================================
	private String respuesta = "";
	private String nombreUsuario= "";
	private final int UNLOGUED=0,LOGUED=1,ERROR=2;
	//LA IDEA DEL LOGUED ES LLEVAR EL ESTADO DEL LOGUEO
	private volatile int logued = UNLOGUED;
	
	// =====================================================
	// =============== CODIGO PARA ANDROID =================
	// =====================================================
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String KEY = "facebook-credentials";
	private static final String[] PERMISSIONS = new String[] {
		"read_stream",
		"publish_stream",
		"user_photos",
		"publish_checkins",
		"publish_actions"
	};
	
	/**
	 * Credentials are restored before activity is assigned, which works because restoreCredentials
	 * reads UnityPlayer.currentActivity directly. It must therefore already be set when the first
	 * instance is built.
	 */
	public ShareOnFacebook() {
		Log.i("", "levantando actividad con appID " + APP_ID);
		facebook = new Facebook(APP_ID);
		restoreCredentials(facebook);
		activity = UnityPlayer.currentActivity;
		
	}
	
	/**
	 * AppId is used only on the first call, when the single instance is built. Later calls return
	 * that instance and ignore the argument.
	 */
	public static ShareOnFacebook instance(String AppId) {
		if(m_instance == null) {
			//------ SE USA LA PRIMERA VEZ QUE SE REQUIERE LA CLASE----------
			APP_ID = AppId;
			//----------------------------------------------------------------
			
			m_instance = new ShareOnFacebook();
			Log.i("", "!!!!!!!!!!!!!------------------------LA INSTANCIA ERA VACIA");
		}
		
		return m_instance;
	}
	
	public void cancelFB() {
		Log.i("","cancelando FB ");
		// Setting ERROR makes the IfLogued pollers return "error" and lets share's wait loop end.
		logued = ERROR;
	}

	public boolean saveCredentials(Facebook facebook) {
		SharedPreferences.Editor editor = UnityPlayer.currentActivity.
				getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, facebook.getAccessToken());
		editor.putLong(EXPIRES, facebook.getAccessExpires());
		// commit writes synchronously and reports whether the write succeeded.
		return editor.commit();
	}
	
	public boolean restoreCredentials(Facebook facebook) {
		SharedPreferences sharedPreferences = UnityPlayer.currentActivity.
			getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// With nothing saved, the token is null and the expiry is 0, so the return value reflects
		// only what isSessionValid makes of that.
		facebook.setAccessToken(sharedPreferences.getString(TOKEN, null));
		facebook.setAccessExpires(sharedPreferences.getLong(EXPIRES, 0));
	return facebook.isSessionValid();
	}

	//==================== RESPUESTA ============================
	public String verResponse(){
		Log.i("","Te devuelvo la respuesta"+ respuesta);
		return respuesta;
	}

	public void inviteFriends(){
		//limpiar el mensaje para poder setearlo de nuevo despues de la invitacion
		//seteo al usuario como unlogued para que cada vez que se vuelva a llamar, vuelva a loguearse
		//si se supone que ya se deslogueo
		respuesta = "";
		logued = UNLOGUED;
		
		activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	     		       	
	        	//PARA LA PRIMERA VEZ QUE SE PIDAN LOS AMIGOS A LOS QUE SE LES INVITARA
				//DEBE ESTAR SEGURO DE ESTAR LOGUEADO
				if(!facebook.isSessionValid()) {
					Log.i("", "!!!!!!!!!!!!!!!!!!!! OpenSession");
					login();				
				}
				else{
					Log.i("", "!!!!!!!!!!!!!!!!!!!Sesssion ya esta abierta");
					logued = LOGUED;
				}
	        }
	    });	
	}

	//MANDA INVITACION SI YA ESTAMOS CONECTADOS, SI NO TERMINA Y DEVUELVE NOLOGUED
	public String inviteFriendsIfLogued(){
		String respuestaLlamando = "";
		//si fue logueado, se muestra el dialogo de invitacion en el hilo de UI
		if(logued == LOGUED){
			activity.runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	inviteFriendsThread();
		        }
		    });
			
			respuestaLlamando = "llamo";
		}
		else if(logued == ERROR){
			//SI EL USUARIO FANCO PARA LOGUEARSE
			respuesta = "tipo2";
			respuestaLlamando = "error";
		}
		else{
			//EL USUARIO AUN NO SE HA LOGUEADO
			respuestaLlamando = "notLogued";
		}
		return respuestaLlamando;
	}
	
	
	//INVITAR AMIGOS MEDIANTE EL DIALOGO "apprequests"
	public void inviteFriendsThread(){
		try{
			Log.i("", "llamando a invitar amigos de android");
			
			Bundle params = new Bundle();
        	params.putString("message", "let's play lily Princess");
				
			facebook.dialog(UnityPlayer.currentActivity, "apprequests",params,  new Facebook.DialogListener() {

				@Override
				public void onComplete(Bundle values) {
					Log.i("", "!!!!!!!!!!!!!!!!!!onCompeter" + values.toString() + " size " + values.size());
					Log.i("", "INVITE A LOS AMIGOS>>>>>" + values.getString("request"));
					//se cuentan los destinatarios, uno por cada clave "to[i]"
					int cantidad = 0;
					for (String key : values.keySet()) {
						if (key.startsWith("to[")) cantidad++;
					}
					Log.i("", "INVITE A LOS AMIGOS>>>>>" + "cantidad " + cantidad);
					respuesta = "cantidad" + String.valueOf(cantidad);
					
				}

				@Override
				public void onFacebookError(FacebookError e) {
					Log.i("", "onFBError" + e.getMessage());
					respuesta = "tipo2";
				}

				@Override
				public void onError(DialogError e) {
					Log.i("", "onError" + e.getMessage());
					respuesta = "tipo2";
				}

				@Override
				public void onCancel() {
					Log.i("", "onCancel");
					respuesta = "tipo2";
					
				}
				
			});
		}
		catch(Exception e){
			Log.i("", "error " + e.getMessage());
			respuesta = "tipo2";
		}
	}
	
	//##########################################################################
	//##########################################################################
	//FACEBOOK: VOY A PUBLICAR LA PUNTUACION EN FACEBOOK
	public void shareRecord(String msjToPost, String urlToGooglePlay){
		
		//Guardar el MENSAJE y la URL EN ESTAS VARIABLES DE LA CLASE
		this.msjToPost = msjToPost;
		this.urlToGooglePlay = urlToGooglePlay;
		//------------------------

		Log.i("", "llamando a sharing method "+logued);
		//limpiar el mensaje para poder setearlo de nuevo despues de la invitacion
		//seteo al usuario como unlogued para que cada vez que se vuelva a llamar, vuelva a loguearse
		//si se supone que ya se deslogueo
		logued = UNLOGUED;
		respuesta = "";
		activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	login();
	        }
	    });
		

	}
	//verifica si se pudo loguear para compartir el record o retorna no loggued o error
	public String shareRecordIfLogued(){
		String respuestaLlamando = "";
		//si fue logueado, podemos llamar a la funcion de AsyncTask
		if(logued == LOGUED){
			new shareRecordAsyncTask().execute(msjToPost, urlToGooglePlay);
			respuestaLlamando = "llamo";
		}
		else if(logued == ERROR){
			//SI EL USUARIO FANCO PARA LOGUEARSE
			respuesta = "tipo2";
			respuestaLlamando = "error";
		}
		else{
			//EL USUARIO AUN NO SE HA LOGUEADO
			respuestaLlamando = "notLogued";
		}
		return respuestaLlamando;
	}

	//=============================== SHARE IMAGE INVENTORY =====================================
	public void share(String path, String msjToPost){
		//Guardar el PATH de la imagen y el MENSAJE EN ESTA VARIABLE DE LA CLASE
		this.path = path;
		this.msjToPost = msjToPost;
		//------------------------

		Log.i("", "llamando a sharing method "+logued);
		//limpiar el mensaje para poder setearlo de nuevo despues de la invitacion
		//seteo al usuario como unlogued para que cada vez que se vuelva a llamar, vuelva a loguearse
		//si se supone que ya se deslogueo
		logued = UNLOGUED;
		respuesta = "";
		activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	login();
	        }
	    });
		//INTENTAR DORMIR PARA OBTENER LA RESPUESTA DEL LOGGUED
		while(logued == UNLOGUED)
		{	
			Log.i("", "durmiendo 2000");
			SystemClock.sleep(2000);
		}
		if(logued == LOGUED){
			//YA ESTA LOGUEADO, SE PUBLICA LA FOTO
			new shareAsyncTask().execute(path, msjToPost);
		}
		else{
			//EL USUARIO NO SE PUDO CONECTAR
			respuesta = "tipo2";
		}
	}
	
	//=============================== FIN SHARE IMAGE INVENTORY =====================================
	
	
	public void login() {
	    	facebook.authorize(UnityPlayer.currentActivity, PERMISSIONS, -1, new LoginDialogListener());
	    }

	/**
	 * These callbacks are the only code that moves logued out of UNLOGUED, apart from cancelFB and
	 * inviteFriends. Every failure path, including a cancel, ends in ERROR.
	 */
	class LoginDialogListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
			Log.i("", "OnComplete");
			saveCredentials(facebook);
			logued = LOGUED;
		}

		@Override
		public void onFacebookError(FacebookError error) {
			showToast("Authentication with Facebook failed!"+ error.getMessage());
			logued = ERROR;
		}

		@Override
		public void onError(DialogError error) {
			showToast("Authentication with Facebook failed!");
			logued = ERROR;
		}

		@Override
		public void onCancel() {
			showToast("Authentication with Facebook cancelled!");
			logued = ERROR;
		}
	}

	public String obtenerNombre(){
		return nombreUsuario;
	}
	
	
	//====================== FUNCIONES ENFOCADAS PARA GRABACION DE SCORES ====================
	public void postRecordsToWall(String msjAditional, String urlToGooglePlay) {
		Log.i(" ", "Post Record To Wall :)");

		Bundle params = new Bundle();
		Log.i("", "Encontro el archivo ");
		
    	try {
    		// If the "me" request or its parsing throws, the feed post is skipped and respuesta
    		// becomes "tipo2".
    		String response = facebook.request("me");
			JSONObject jsonObject = Util.parseJson(response);
			params.putString("message", msjAditional);
			params.putString("link", urlToGooglePlay);
        	String respuestaPost = facebook.request("me/feed", params, "POST");
        	// A reply counts as posted only if it is non-null, non-empty and not the literal
        	// "false".
        	if(respuestaPost !=null && !respuestaPost.equals("") && !respuestaPost.equals("false")){
        		Log.i("", "mensaje posteado");
        		respuesta = "tipo1";
        	}
        	else{
        		Log.i("", "respuesta vacia");
        		respuesta = "tipo0";
        	}
		} catch (Exception e) {
			Log.i("", "error ");
			respuesta = "tipo2";
		}
	}
	//====================== FIN FUNCIONES ENFOCADAS PARA GRABACION DE SCORES ====================

	//###################################################################################
	//###################################################################################
	private class shareRecordAsyncTask extends AsyncTask<String, Void, Void>{

		@Override
		protected Void doInBackground(String... params) {
			String msjToPost = params[0];
			String urlToGooglePlay = params[1];
			Log.i("", "url >>>>"+urlToGooglePlay);
			postRecordsToWall(msjToPost, urlToGooglePlay);
			return null;
		}
		
	}

	//###################################################################################
	//###################################################################################
	private class shareAsyncTask extends AsyncTask<String, Void, Void>{

		@Override
		protected Void doInBackground(String... params) {
			String path = params[0];
			String msjToPost = params[1];
			postToWall(path, msjToPost);
			return null;
		}
		
	}

	
	//=============================== SHARE IMAGE INVENTORY =====================================
	
	public void postToWall(String path, String msjAditional) {
		Log.i(" ", "Post To Wall :)");

		Bundle params = new Bundle();
		
		//-----IMAGEN DESDE UN BITMAP---------------
		File imgFile  = new File(path);
		Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

		if(myBitmap != null){
			Log.i("", "Encontro el archivo ");
		    ByteArrayOutputStream stream = new ByteArrayOutputStream();
		    // JPEG at quality 100, so the upload is re-encoded rather than the file sent as-is.
		    myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		    byte[] bitMapData = stream.toByteArray();
		    
		    // The same JPEG bytes are sent under both "source" and "picture".
		    params.putByteArray("source", bitMapData);
    		params.putByteArray("picture", bitMapData);	
		
	    	try {
	    		String response = facebook.request("me");
				JSONObject jsonObject = Util.parseJson(response);
				// Whitespace is stripped and the result is appended with no separator, so "A B"
				// becomes "AB" right after msjAditional. optString yields "" when there is no name
				// field.
				String nombre = jsonObject.optString("name").replaceAll("\\s","");
				Log.i("", "nombre"+ nombre);
				params.putString("message", msjAditional + nombre);
				// This is the only place nombreUsuario is set, so obtenerNombre returns "" until a
				// photo post gets this far.
				nombreUsuario = nombre;
			
	        	String respuestaPost = facebook.request("me/photos", params, "POST");
	        	if(respuestaPost !=null && !respuestaPost.equals("") && !respuestaPost.equals("false")){
	        		Log.i("", "mensaje posteado");
	        		respuesta = "tipo1";
	        	}
	        	else{
	        		Log.i("", "respuesta vacia");
	        		respuesta = "tipo0";
	        	}
			} catch (Exception e) {
				Log.i("", "error ");
				respuesta = "tipo2";
			}
		}
		else{
			//EL ARCHIVO NO EXISTE O NO ES UNA IMAGEN
			respuesta = "tipo2";
		}
	}
	private void showToast(String message) {
		Toast.makeText(UnityPlayer.currentActivity, message,
		Toast.LENGTH_SHORT).show();
	}
	
	//Buscar los albumes y si se encuentra uno de tipo wall, retornar su id
	private String findWall() {
		String wall = null;
		try {
			String graph = facebook.request("me/albums");
			JSONObject response = Util.parseJson(graph);
			JSONArray arrayOfAlbums = response.getJSONArray("data");
			int l = (arrayOfAlbums != null) ? arrayOfAlbums.length() : 0;
			for (int i = 0; i < l; i++) {
				JSONObject album = arrayOfAlbums.getJSONObject(i);
				String aName = album.getString("type");
				if (aName.equalsIgnoreCase("wall")) {
					wall = album.getString("id");
					break;
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FacebookError e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return wall;
	}
	
}
