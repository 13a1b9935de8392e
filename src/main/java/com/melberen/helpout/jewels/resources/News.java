/*
 * Represents one news entry parsed from an XML element: the id attribute plus the titolo, testo,
 * icona, data and link children. After parsing, newInstance starts an AsyncImageLoaderGET, whose
 * result arrives in onImageReceived. The bitmap is kept and shown on the attached ImageView
 * through the activity's UI thread. NewsAdapter supplies the activity and the ImageView when it
 * builds a row, and a view attached after the image arrived shows it at once.
 */
package com.melberen.helpout.jewels.resources;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.melberen.helpout.jewels.utility.media.AsyncImageLoaderGET;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class News implements AsyncImageLoaderGET.ImageCallback {
	
	private static final String ATTR_ID = "id";	
	
	private static final String TAG_TITOLO = "titolo";
	private static final String TAG_TESTO = "testo";
	private static final String TAG_ICONA = "icona";
	private static final String TAG_DATA = "data";
	private static final String TAG_LINK = "link";
	
	private int id;
	private String titolo;
	private String testo;
	private String icona;
	private String data;
	private String link;
	/**
	 * volatile, so a value written in onImageReceived is seen by whatever thread later reads it,
	 * such as the UI thread in setImageView.
	 */
	private volatile Bitmap bitmap;
	
	private volatile ImageView imageView;
	private AsyncImageLoaderGET imageLoader;
	
	private Activity activity;

	/**
	 * Side length in pixels for square scaling; 0 means unscaled display.
	 */
	private int dim;
	
	public News() {
	}
	
	public static News newInstance(Node n) {
		News c;
		
		try {
			c = new News();
			
			// A missing or non-numeric id, or a listed child with no text node, throws. The catch
			// turns this into a null News, which callers must handle.
			c.setId(Integer.parseInt(n.getAttributes().getNamedItem(ATTR_ID).getNodeValue()));
	
			NodeList nl = n.getChildNodes();
			Node tmp;	
			String nodeName;
			
			// The order of the branches does not matter; a child with any other name is ignored.
			for (int i = 0; i < nl.getLength(); i++) {
				tmp = nl.item(i);		
				nodeName = tmp.getNodeName();
				
				if (TAG_LINK.equals(nodeName))	 {
					c.setLink( tmp.getFirstChild().getNodeValue() );
				}
				else if (TAG_TITOLO.equals(nodeName)) {
					c.setTitolo( tmp.getFirstChild().getNodeValue() );
				}
				else if (TAG_TESTO.equals(nodeName)) {
					c.setTesto( tmp.getFirstChild().getNodeValue() );
				}
				else if (TAG_ICONA.equals(nodeName)) {
					c.setIcona( tmp.getFirstChild().getNodeValue() );
				}				
				else if (TAG_DATA.equals(nodeName)) {
					c.setData( tmp.getFirstChild().getNodeValue() );
				}
			}
			
			// Started only after parsing succeeds. The loader calls back into this object with the
			// id as its custom parameter.
			c.imageLoader = new AsyncImageLoaderGET("http://www.promo-server.example/notifications/viewImage.notif.php?idNews=" + c.getId(), c, c.getId());
			c.imageLoader.setDim(62);
			c.imageLoader.start();
		}
		catch (Exception e) {
			c = null;
		}
		
		return c;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTitolo() {
		return titolo;
	}
	public void setTitolo(String titolo) {
		this.titolo = titolo;
	}
	public String getTesto() {
		return testo;
	}
	public void setTesto(String testo) {
		this.testo = testo;
	}
	public String getIcona() {
		return icona;
	}
	public void setIcona(String icona) {
		this.icona = icona;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}

	public AsyncImageLoaderGET getAsyncImageLoaderGET() {
		return imageLoader;
	}

	public void setAsyncImageLoaderGET(AsyncImageLoaderGET imageLoader) {
		this.imageLoader = imageLoader;
	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	public ImageView getImageView() {
		return imageView;
	}
	
	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
		// Resets dim so that the next image callback shows the bitmap unscaled.
		dim = 0;
		
		// inserire visualizzazione immagine
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			imageView.invalidate();
		}
	}
	
	public void setImageView(ImageView imageView, int dim) {
		this.imageView = imageView;
		this.dim = dim;
		
		// inserire visualizzazione immagine
		if (bitmap != null) {
			imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, dim, dim, true));
			imageView.invalidate();
		}
	}
	
	/**
	 * Holds the bitmap and the view that was current when the image arrived. It reads the outer
	 * dim when run executes on the UI thread.
	 */
	class BitmapDisplayer implements Runnable {
		
		Bitmap bitmap;
		ImageView imageView;
		
	    public BitmapDisplayer(Bitmap b, ImageView i){
	    	bitmap = b;
	    	imageView = i;
	    }
	    
	    public void run() {
	        // Does nothing if no row was bound yet; the kept bitmap is shown by a later
	        // setImageView.
	        if(imageView!=null && bitmap != null) {		        	
	        	imageView.setImageBitmap(bitmap);
	        
	        	if (dim == 0) {
	        		imageView.setImageBitmap(bitmap);
	        	}
	        	else {
	        		imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, dim, dim, true));
	        	}
	        }
	    }
	    
	}

	/**
	 * @see com.melberen.helpout.jewels.utility.media.AsyncImageLoaderGET.ImageCallback#onImageReceived(int, android.graphics.Bitmap)
	*/
	public void onImageReceived(int customParam, Bitmap bm) {
	 	
		bitmap = bm; 
		
		// Clearing the loader reference lets getAsyncImageLoaderGET callers see that loading has
		// finished.
		imageLoader = null;
		
		BitmapDisplayer bd = new BitmapDisplayer(bm, imageView);
			
		// With no activity set, nothing is posted and the image waits for setImageView.
		if(activity != null) {
			activity.runOnUiThread(bd);
		}
	}
	
	public Bitmap getBitmap() {
	 	return bitmap;	
	}
}
