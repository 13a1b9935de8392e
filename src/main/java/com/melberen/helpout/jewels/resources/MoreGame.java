/*
 * Represents one promoted game parsed from an XML element, and loads its image in the background.
 * A factory reads the id attribute and the icon, description, link and price children. It then
 * starts an AsyncImageLoaderGET, which reports back through onImageReceived. The bitmap is kept
 * and shown on the current ImageView through the activity's UI thread. An adapter attaches the
 * activity and the ImageView, and a view attached after the image arrived shows the kept bitmap at
 * once.
 */
package com.melberen.helpout.jewels.resources;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.melberen.helpout.jewels.utility.media.AsyncImageLoaderGET;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MoreGame implements AsyncImageLoaderGET.ImageCallback {
	
	private static final String ATTR_ID = "id";	
	
	private static final String TAG_ICON = "icon";
	private static final String TAG_DESCRIPTION = "description";
	private static final String TAG_LINK = "link";
	private static final String TAG_PRICE = "price";		
	
	private int id;
	private String icon;
	private String description;
	private String link;
	private String price;
	/**
	 * volatile, so a bitmap or view written on one thread is seen by the next thread that reads
	 * it; the loader callback and the UI both touch these fields.
	 */
	private volatile Bitmap bitmap;
	
	private volatile ImageView imageView;
	private AsyncImageLoaderGET imageLoader;
	
	private Activity activity;

	/**
	 * Side length in pixels for square scaling; 0 means the bitmap is shown unscaled.
	 */
	private int dim;
	
	public MoreGame() {
	}
	
	public static MoreGame newInstance(Node n) {
		MoreGame c;
		
		try {
			c = new MoreGame();
			
			// A missing id attribute, a non-numeric id or a listed child with no text node throws.
			// The catch turns any such failure into a null result, so callers must handle null.
			c.setId(Integer.parseInt(n.getAttributes().getNamedItem(ATTR_ID).getNodeValue()));
	
			NodeList nl = n.getChildNodes();
			Node tmp;	
			String nodeName;
			
			// Children with other names, such as whitespace text nodes, match no branch and are
			// skipped.
			for (int i = 0; i < nl.getLength(); i++) {
				tmp = nl.item(i);		
				nodeName = tmp.getNodeName();
				
				if (TAG_ICON.equals(nodeName))	 {
					c.setIcon( tmp.getFirstChild().getNodeValue() );
				}
				else if (TAG_DESCRIPTION.equals(nodeName)) {
					c.setDescription( tmp.getFirstChild().getNodeValue() );
				}
				else if (TAG_LINK.equals(nodeName)) {
					c.setLink( tmp.getFirstChild().getNodeValue() );
				}
				else if (TAG_PRICE.equals(nodeName)) {
					c.setPrice( tmp.getFirstChild().getNodeValue() );
				}
			}
			
			// The loader gets this object as its callback and the id as its custom parameter. It
			// starts only after parsing succeeds.
			c.imageLoader = new AsyncImageLoaderGET("http://www.promo-server.example/blocked/viewImage.php?idMoreGame=" + c.getId(), c, c.getId());
			c.imageLoader.setDim(62);
			c.imageLoader.start();
		}
		catch (Exception e) {
			c = null;
		}
		
		return c;
	}

	/**
	 * Parses the same way as newInstance; only the image request and the size given to setDim
	 * differ.
	 */
	public static MoreGame newBigInstance(Node n) {
		MoreGame c;
		
		try {
			c = new MoreGame();
			
			c.setId(Integer.parseInt(n.getAttributes().getNamedItem(ATTR_ID).getNodeValue()));
	
			NodeList nl = n.getChildNodes();
			Node tmp;	
			String nodeName;
			
			for (int i = 0; i < nl.getLength(); i++) {
				tmp = nl.item(i);		
				nodeName = tmp.getNodeName();
				
				if (TAG_ICON.equals(nodeName))	 {
					c.setIcon( tmp.getFirstChild().getNodeValue() );
				}
				else if (TAG_DESCRIPTION.equals(nodeName)) {
					c.setDescription( tmp.getFirstChild().getNodeValue() );
				}
				else if (TAG_LINK.equals(nodeName)) {
					c.setLink( tmp.getFirstChild().getNodeValue() );
				}
				else if (TAG_PRICE.equals(nodeName)) {
					c.setPrice( tmp.getFirstChild().getNodeValue() );
				}
			}
			
			c.imageLoader = new AsyncImageLoaderGET("http://www.promo-server.example/blocked/viewImage.php?imagehp=1&idMoreGame=" + c.getId(), c, c.getId());
			c.imageLoader.setDim(110);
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
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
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
		// Resets dim so that a later callback shows the bitmap unscaled in this view.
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
			// Each call makes a new dim by dim bitmap with filtering on; the stored bitmap is left
			// unchanged.
			imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, dim, dim, true));
			imageView.invalidate();
		}
	}
	
	/**
	 * Carries the bitmap and the view that was current when the image arrived. dim is read from
	 * the outer object when run executes.
	 */
	class BitmapDisplayer implements Runnable {
		
		Bitmap bitmap;
		ImageView imageView;
		
	    public BitmapDisplayer(Bitmap b, ImageView i){
	    	bitmap = b;
	    	imageView = i;
	    }
	    
	    public void run() {
	        // A null view means no row has been bound yet; the bitmap stays in the field for a
	        // later setImageView.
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
		
		// Dropping the reference lets getAsyncImageLoaderGET callers see that loading has
		// finished.
		imageLoader = null;
		
		BitmapDisplayer bd = new BitmapDisplayer(bm, imageView);
			
		// Without an activity nothing is posted, and the image waits for the next setImageView.
		if(activity != null) {
			activity.runOnUiThread(bd);
		}
	}
	
	public Bitmap getBitmap() {
	 	return bitmap;	
	}
}
