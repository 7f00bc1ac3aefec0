/*
 * Shows a keypad-driven vertical list of child categories under the parent in
 * appState.selectedItems[1], fetched page by page from the server and appended to items. On
 * creation it restores the list, cursor and page number from the AppState slot named by
 * appState.level. It then waits for the first layout to size the rows and attach the adapter,
 * layout manager and scroll listener. An empty list gets a local "Recent" row and a first fetch.
 * Up and down keys move the cursor, and moving past the last row fetches the next page. Enter or a
 * click opens the movie grid, and Back returns to the main screen.
 */
package com.calrenor.tenchistv.main;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrenor.tenchistv.AppState;
import com.calrenor.tenchistv.AppUrls;
import com.calrenor.tenchistv.R;
import com.calrenor.tenchistv.adapter.VerticalCategoryAdapter;
import com.calrenor.tenchistv.model.VodItem;
import com.calrenor.tenchistv.util.AppInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vertical list of categories loaded page by page from the server. appState.menuId selects the
 * menu and appState.level selects which saved slot to restore.
 */
public class CategoryFragment extends android.support.v4.app.Fragment implements View.OnKeyListener {
	/**
	 * Singleton shared across screens: it holds menuId, level and the per-level slots that
	 * restoreState, saveState and resetState read and write.
	 */
	AppState 			appState 		= AppState.getInstance();
	private	View 		rootView		= null;
	private TextView 	versionTextView = null;

	/**
	 * Cursor into items. A key press can leave it at -1 or at items.size() until selectItem clamps
	 * it or turns it into a page request.
	 */
	private int						selectedIndex	= 0;
	/**
	 * restoreState replaces this with whatever appState.itemLists holds for the restored level, so
	 * the initial value is only used if that slot holds it.
	 */
	private ArrayList<VodItem>		items 			= new ArrayList<VodItem>();
	private RecyclerView			itemListView	= null;
	/**
	 * Number of rows visible at once, used to split the list height: for example, a 720 px list
	 * with 12 rows gives 60 px per row.
	 */
	private int						columnCount 	= 0;
	private int						itemWidth 		= 0;
	private int						itemHeight 		= 0;
	/**
	 * pageLimit is sent as the page size. pageNumber is the last page requested: it is incremented
	 * before each extra fetch and decremented when a fetch fails.
	 */
	private int						pageLimit		= 0;
	private int						pageNumber		= 0;
	/**
	 * canLoadMore is false while a request is outstanding. reachedEnd is set once a page is empty
	 * or unparseable, and nothing here clears it.
	 */
	private boolean					canLoadMore		= true;
	private boolean					reachedEnd		= false;
	private VerticalCategoryAdapter	categoryAdapter = null;
	private VodItem					selectedCategory= null;
	private LinearLayoutManager		layoutManager 	= null;
	/**
	 * Records which path started the current load so onItemsLoaded knows whether to re-run
	 * selectItem.
	 */
	private boolean					appendMode 		= false;
	private ImageView				categoryImageView = null;
	private TextView				categoryTextView = null;
	
	private void initViews() {
		itemListView = (RecyclerView)rootView.findViewById(R.id.itemListView);
		categoryImageView = (ImageView)rootView.findViewById(R.id.categoryImageView);
		categoryTextView = (TextView)rootView.findViewById(R.id.categoryTextView);
		// The header shows the parent category's title, underlined across its whole length.
		SpannableString content = new SpannableString(appState.selectedItems[1].getTitle());
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		categoryTextView.setText(content);
	}

	/**
	 * The fragment assumes menuId is 3, 4, 5 or 9. For any other value columnCount stays 0, and
	 * the row-height division in the layout listener divides by it.
	 */
	private void setColumnCount() {
		switch(appState.menuId) {
			case 3:
			case 4:
			case 5:
			case 9:
				columnCount = 12;
				break;
		}
	}
	
	/**
	 * Each request asks for 20 entries. Other menuId values leave 0.
	 */
	private void setPageLimit() {
		switch(appState.menuId) {
			case 3:
			case 4:
			case 5:
			case 9:
				pageLimit = 20;
				break;
		}
	}

	/**
	 * The listener is built with pageLimit and the layout manager. Its callback loads the next
	 * page in non-append mode, so the cursor stays put when rows arrive by scrolling.
	 */
	private com.endless.scroll.recycler.listener.EndlessScrollListener createScrollListener() {
        return new com.endless.scroll.recycler.listener.EndlessScrollListener(pageLimit, layoutManager) {
			@Override public void onLoadMore(int totalItemCount) {
				// Skipped while a page is still loading or after the server has run out of rows.
				if(canLoadMore && !reachedEnd) {
					pageNumber++;
					loadItems(false);
				}
            }
        };
	}
	
	/**
	 * canLoadMore is re-enabled only here, after any response including "error", so at most one
	 * request runs at a time. In append mode the selection is re-run first so the cursor can land
	 * on newly loaded rows, and a page that added none clamps it instead of asking again.
	 */
	private void onItemsLoaded() {
		categoryAdapter.notifyDataSetChanged();
		if(appendMode) {
			selectItem();
		}
		canLoadMore = true;
	}

	/**
	 * Worked example: with 20 rows and the cursor moved from 19 to 20, the first branch requests
	 * the next page and returns. When the page arrives, onItemsLoaded calls this again with 40
	 * rows, and the cursor lands on row 20. If that page was empty, reachedEnd is set and the
	 * cursor clamps back to 19.
	 */
	private void selectItem() {
		if (selectedIndex >= (items.size()) && !reachedEnd && canLoadMore) {
			pageNumber++;
			loadItems(true);
			return;
		}
		if (selectedIndex >= (items.size())) {
			selectedIndex = items.size() - 1;
		}
		// On an empty list the upper clamp yields -1, so this lower clamp must come after it.
		if (selectedIndex < 0) {
			selectedIndex = 0;
		}
		// With no rows there is nothing to fetch from items or scroll to, so the adapter is left
		// untouched.
		if (items.size() > 0) {
			selectedCategory = items.get(selectedIndex);
			layoutManager.scrollToPosition(selectedIndex);
			categoryAdapter.setSelectedIndex(selectedIndex);
			categoryAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Before the grid opens, this screen is saved into slot 2 and slot 3 is cleared. level 3
	 * tells the next screen which slot to use. Other menuId values leave targetFragment null.
	 */
	private void openCategory() {
		MovieGridFragment	targetFragment =  null;
		
		switch(appState.menuId) {
			case 3:
				saveState(2);
				resetState(3);
				appState.level = 3;
				targetFragment = new MovieGridFragment();
				break;
			case 4:
				saveState(2);
				resetState(3);
				appState.level = 3;
				targetFragment = new MovieGridFragment();
				break;
			case 5:
				saveState(2);
				resetState(3);
				appState.level = 3;
				targetFragment = new MovieGridFragment();
				break;
			case 9:
				saveState(2);
				resetState(3);
				appState.level = 3;
				targetFragment = new MovieGridFragment();
				break;
		}
		// The whole main frame is replaced, so this fragment's views are discarded. Coming back
		// relies only on what saveState(2) stored.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.mainFrameLayout, targetFragment);
		transaction.commit();
	}
	
	/**
	 * Sets level to 1 so the main screen knows which slot to use.
	 */
	private void goBack() {
		MainFragment	targetFragment =  null;
		
		switch(appState.menuId) {
			case 3:
				appState.level = 1;
				targetFragment = new MainFragment();
				break;
			case 4:
				appState.level = 1;
				targetFragment = new MainFragment();
				break;
			case 5:
				appState.level = 1;
				targetFragment = new MainFragment();
				break;
			case 9:
				appState.level = 1;
				targetFragment = new MainFragment();
				break;
		}
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.mainFrameLayout, targetFragment);
		transaction.commit();
	}

	/**
	 * Reads the four per-level values (item, list, cursor, page) at the given index. saveState
	 * writes the same four, and resetState blanks them.
	 */
	private void restoreState(int level) {
        selectedCategory 	= appState.selectedItems[level];
        items				= appState.itemLists.get(level);
        selectedIndex 		= appState.selectedIndices[level];
        pageNumber 			= appState.pageNumbers[level];
	}

	private void saveState(int level) {
        appState.selectedItems[level] 			= selectedCategory;
        appState.itemLists.set(level, items);
        appState.selectedIndices[level] 	= selectedIndex;
        appState.pageNumbers[level] 	= pageNumber;
	}

	/**
	 * The stored list is emptied in place with clear() rather than replaced. The slot then holds a
	 * new empty VodItem, cursor 0 and page 0.
	 */
	private void resetState(int level) {
        appState.selectedItems[level] = new VodItem();
        appState.itemLists.get(level).clear();
        appState.selectedIndices[level] = 0;
        appState.pageNumbers[level] = 0;
	}
	
	/**
	 * canLoadMore is cleared before the task starts, which blocks overlapping loads. The parent id
	 * always comes from appState.selectedItems[1], not from selectedCategory.
	 */
	private void loadItems(boolean append) {
		appendMode = append;
		canLoadMore = false;
		switch(appState.menuId) {
			case 3:
			case 4:
			case 5:
			case 9:
				// Only menuId and the parent id travel as task parameters. pageLimit and
				// pageNumber are read from the fragment's fields inside the task.
				new CategoryLoadTask().execute(appState.menuId, appState.selectedItems[1].getId());
				break;
		}
	}
	
	/**
	 * doInBackground runs fetchItems off the UI thread. onPostExecute runs parseItems on the UI
	 * thread, which is where items is modified.
	 */
	private class CategoryLoadTask extends AsyncTask<Integer, Void, String> {
		int menuId = 0;
		int parentId = 0;
		
		/**
		 * Menu 5 uses its own endpoint and parameter names, reads the body as UTF-8 and closes the
		 * reader and connection in finally. Other menus call the category endpoint with parent,
		 * limit, page and menu, using the platform default charset. In both branches, any
		 * exception becomes the literal result "error".
		 */
		protected String fetchItems(Integer... params) {
			menuId = params[0];
			parentId = params[1]; 
			if(menuId == 5) {
				BufferedReader reader = null;
				HttpURLConnection con = null;
				String result,url;
				try {
					url = AppUrls.apiUrl+"/api/get/x_live_category";
					url += "?iflworudy2Mg8F=" + String.valueOf(parentId);
					url += "&lflworudk4E26Q=" + String.valueOf(pageLimit);
					url += "&pflworudj67Hm4=" + String.valueOf(pageNumber);
					con = (HttpURLConnection) new URL(url).openConnection();
					StringBuilder sb = new StringBuilder();
					InputStream stream = con.getInputStream();
					reader = new BufferedReader(new InputStreamReader(stream, Charset.forName("UTF-8")));
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					// Each line is joined with a newline and the whole body is then trimmed, so
					// surrounding blank lines do not reach the JSON parser.
					result = sb.toString().trim();
				} catch (Exception e) {
					result = "error";
				} finally {
					if (reader != null) try { reader.close(); } catch (IOException exception) { exception.printStackTrace(); }
					if (con != null) con.disconnect();
				}
				return result;
			} else {
				String result,url;
				try {
					url = AppUrls.apiUrl+"/api/get/category";
					url += "?parent=" + String.valueOf(parentId);
					url += "&limit=" + String.valueOf(pageLimit);
					url += "&page=" + String.valueOf(pageNumber);
					url += "&menu=" + String.valueOf(menuId);
					URL apiUrl = new URL(url);
					HttpURLConnection con = (HttpURLConnection) apiUrl.openConnection();
					StringBuilder sb = new StringBuilder();
					BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line + "\n");
					}
					br.close();
					con.disconnect();
					result = sb.toString().trim();
				} catch (Exception e) {
					result = "error";
				}
				return result;
			}
		}
		
		/**
		 * A parse failure ends paging, and rows added before it stay in the list. A failed request
		 * steps pageNumber back so the next load asks for that page again. onItemsLoaded always
		 * runs so loading is re-enabled. Menu 5 rows get empty description and poster.
		 */
		protected void parseItems(String result) {
			super.onPostExecute(result);
			if(!result.equals("error")) {
				try {
					// The body must be a JSON array. Menu 5 rows are keyed by id and
					// category_name, and other menus by uid, title, description and poster_url.
					JSONArray jsonArray = new JSONArray(result);
					for (int i=0; i<jsonArray.length(); i++) {
						JSONObject jo		= jsonArray.getJSONObject(i);
						int categoryId 		= jo.getInt(menuId == 5 ? "id" : "uid");
						String title 		= jo.getString(menuId == 5 ? "category_name" : "title");
						String description = (menuId == 5) ? "" : jo.getString("description"); 
						String	posterUrl 	= (menuId == 5) ? "" : jo.getString("poster_url"); 
						
						VodItem	item = new VodItem();
						item.setId(categoryId);
						item.setTitle(title);
						item.setDescription(description);
						item.setPosterUrl(posterUrl);
						items.add(item);
					}
					// An empty array means there are no further pages, so later scroll or cursor
					// moves stop fetching.
					if(jsonArray.length() == 0) {
						reachedEnd = true;
					}
				} catch (Exception e) {
					// A malformed page ends paging too.
					reachedEnd = true;
				}
			} else {
				pageNumber--;
			}
			onItemsLoaded();
		}
	
		@Override protected String doInBackground(Integer... params) {
			return fetchItems(params);
		}
		
		@Override protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override protected void onPostExecute(String result) {
			parseItems(result);
		}
		
		@Override protected void onCancelled() {
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        rootView = inflater.inflate(R.layout.fragment_main_vertical, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(this);
        
		versionTextView = (TextView)rootView.findViewById(R.id.versionTextView);
		versionTextView.setText("v " + AppInfo.getVersionName(getActivity()));
		
		restoreState(appState.level);
		initViews();
		setColumnCount();
		setPageLimit();

        // Row sizes need the list's measured height, which exists only after layout. The listener
        // removes itself first so it runs once, and the older method name is used below Jelly
        // Bean.
        itemListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					itemListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					itemListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
		
				// A click sets the cursor from the item's own position, then highlights it and
				// opens it.
				CategorySelectListener selectListener = new CategorySelectListener() {
					@Override public void onCategorySelected(VodItem item) {
						selectedCategory = item;
						selectedIndex = selectedCategory.getPosition();
						selectItem();
						openCategory();
					}
				};
				
				itemWidth = itemListView.getWidth();
				itemHeight = itemListView.getHeight() / columnCount;
		
				categoryAdapter = new VerticalCategoryAdapter(getContext(), selectListener); 
				categoryAdapter.setItemSize(itemWidth, itemHeight);
				categoryAdapter.setVideos(items);
				categoryAdapter.setSelectedIndex(selectedIndex);
				
				layoutManager = new LinearLayoutManager(getContext());
				// Scrolling before the adapter is attached makes the restored cursor position
				// visible on the first draw.
				layoutManager.scrollToPosition(selectedIndex);

				itemListView.setHasFixedSize(true);
				itemListView.setLayoutManager(layoutManager);
				itemListView.setAdapter(categoryAdapter);
				itemListView.addOnScrollListener(createScrollListener());
		
				// A fresh list starts with a local "Recent" row at id 0, and the first server page
				// is appended after it. Append mode makes selectItem run once the rows arrive.
				if(items.size() == 0) {
					VodItem item = new VodItem();
					item.setId(0);
					item.setTitle("Recent");
					item.setDescription("Recent Movies");
					item.setPosterUrl("");
					items.add(item);
					loadItems(true);
				}
            }
        });

        return rootView;
    }

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Cursor moves happen on key down so that holding the key repeats. selectItem clamps the
        // result or fetches more rows.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if(keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            	selectedIndex--;
            	selectItem();
            	return true;
            }
            if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            	selectedIndex++;
            	selectItem();
            	return true;
            }
        }
        // Open and back act on key release. Open uses whatever selectedCategory currently holds.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
        		openCategory();
            	return true;
            }
            if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BUTTON_B) {
        		goBack();
            	return true;
            }
        }
        return false;
    }

}
