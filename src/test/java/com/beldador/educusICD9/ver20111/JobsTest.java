/*
 * Drives the app's screens under Robolectric as a user would, then checks the outcome in views, in
 * the list adapter's cursors and in the database file. The database file is deleted before each
 * test, so every test starts as a first launch, and its first search or createDataBase call builds
 * the database again. The helpers click, set search text and build activities, and they drain the
 * main looper so that posted work and dialogs settle before assertions run. Row columns are read
 * by index: 1 is the code, 3 the favorite flag ("1" or "0") and 5 the tag.
 */
package com.beldador.educusICD9.ver20111;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** One test a job of the app, then the rules and error paths they rest on. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	/**
	 * Deleting this file makes the next launch act as a first install, and creating a directory at
	 * this path makes the build fail.
	 */
	static final File DB = new File("/data/data/com.beldador.educusICD9.ver20111/databases/educus.db");

	/**
	 * Runs before every test, so favorites and tags written by one test never reach another.
	 */
	@Before
	public void firstStart() {
		// Returns false without throwing when there is no file to delete.
		DB.delete();
	}

	/**
	 * Returns the last dialog Robolectric recorded as shown, which the tests expect to be an
	 * AlertDialog.
	 */
	private static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * performClick only runs the listener, and idling the looper then runs whatever it posted,
	 * such as a dialog or a requery, before the caller asserts.
	 */
	private static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Starts the app through the launch intent that the package manager resolves, so the
	 * manifest's launcher entry is tested along with the screen; setup() runs create, start and
	 * resume.
	 */
	private static ShowTermsOfService launch() {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		assertEquals(ShowTermsOfService.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(ShowTermsOfService.class, launcher).setup().get();
	}

	/**
	 * setText fires the search field's watcher, and the idle lets any posted follow-up reach the
	 * list before it is read.
	 */
	private static SearchICD9 search(String typed) {
		SearchICD9 a = Robolectric.buildActivity(SearchICD9.class).setup().get();
		((EditText) a.findViewById(R.id.searchtext)).setText(typed);
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** Column n of every listed row. */
	private static List<String> column(SearchICD9 a, int n) {
		List<String> out = new ArrayList<String>();
		// A null adapter means no list is shown, which the tests expect for queries the screen
		// declines to run, and it yields an empty list here.
		ListAdapter ad = a.getListAdapter();
		for (int i = 0; ad != null && i < ad.getCount(); i++)
			out.add(((Cursor) ad.getItem(i)).getString(n));
		return out;
	}

	/** Column n of the stored row. */
	private static String stored(long rowId, int n) {
		// Opens a separate adapter so that the value comes from the stored file, not from the
		// cursor the screen already holds.
		SDDBAdapter db = new SDDBAdapter(RuntimeEnvironment.getApplication());
		db.openDataBase();
		Cursor c = db.fetchCode(rowId);
		String value = c.getString(n);
		c.close();
		db.closeDataBase();
		return value;
	}

	private static CodeDetail openRow(SearchICD9 a, int position) {
		ListView lv = a.getListView();
		// Passes the row view, position and row id the way a tap does; the screen answers with
		// startActivityForResult, and that intent is then used to build CodeDetail as the system
		// would.
		lv.performItemClick(lv.getChildAt(position), position, a.getListAdapter().getItemId(position));
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(CodeDetail.class, i).setup().get();
	}

	/**
	 * On the first launch the alert's positive button closes only the alert, and the OK button
	 * opens the search screen and finishes the terms screen.
	 */
	@Test
	public void termsGateTheFirstLaunchOnly() {
		ShowTermsOfService tos = launch();
		assertTrue(((TextView) tos.findViewById(R.id.TOS)).getText().toString().startsWith("Terms of use"));
		AlertDialog alert = latestAlert();
		assertTrue(shadowOf(alert).getMessage().toString().contains("14MB"));
		click(alert.getButton(AlertDialog.BUTTON_POSITIVE));
		assertFalse(alert.isShowing());
		assertFalse(tos.isFinishing());

		click(tos.findViewById(R.id.OKBtn));
		assertEquals(SearchICD9.class.getName(), shadowOf(tos).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tos.isFinishing());

		// Clearing the dialog record means a null below proves the second launch showed no alert
		// and went straight to search.
		ShadowDialog.reset();
		ShowTermsOfService later = launch();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(SearchICD9.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
		assertTrue(later.isFinishing());
	}

	/**
	 * The alert's negative button and the Cancel button both finish the terms screen, and Cancel
	 * starts nothing else.
	 */
	@Test
	public void termsCancelEndsTheApp() {
		ShowTermsOfService tos = launch();
		click(latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE));
		assertTrue(tos.isFinishing());

		tos = launch();
		click(tos.findViewById(R.id.CancelBtn));
		assertTrue(tos.isFinishing());
		assertNull(shadowOf(tos).getNextStartedActivity());
	}

	/**
	 * The code and tag written after the first build survive a second search, which would not
	 * happen if the database were built again.
	 */
	@Test
	public void databaseIsBuiltOnceAndKept() {
		search("heart");
		assertTrue(DB.length() > 0);
		SDDBAdapter db = new SDDBAdapter(RuntimeEnvironment.getApplication());
		db.openDataBase();
		db.updateCode(1, "1");
		db.updateTag(1, "kept");
		db.closeDataBase();

		search("heart");
		assertEquals("1", stored(1, 3));
		assertEquals("kept", stored(1, 5));
	}

	/**
	 * Every raw resource opened through this context gives at most 1000 bytes per read, so a
	 * database built from such streams is complete only if the reader keeps reading until the end
	 * of the stream; the five "heart" rows confirm that.
	 */
	@Test
	public void partsReadInPiecesMakeAWholeDatabase() {
		final Resources res = RuntimeEnvironment.getApplication().getResources();
		Context pieces = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Resources getResources() {
				// Wraps the real assets, metrics and configuration, so only openRawResource
				// behaves differently.
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public InputStream openRawResource(int id) {
						return new FilterInputStream(res.openRawResource(id)) {
							@Override
							public int read(byte[] b, int off, int len) throws IOException {
								// Limits only the length of a read, so the end of the stream still
								// returns -1.
								return super.read(b, off, Math.min(len, 1000));
							}
						};
					}
				};
			}
		};
		assertTrue(new SDDBAdapter(pieces).createDataBase());
		assertEquals(5, column(search("heart"), 1).size());
	}

	@Test
	public void failedBuildAlertEndsTheScreen() {
		// A directory at the file's path blocks the build, which leads to the error alert; with
		// the negative button hidden, OK is the only way out, and it finishes the screen.
		DB.mkdirs();
		SearchICD9 a = Robolectric.buildActivity(SearchICD9.class).setup().get();
		AlertDialog alert = latestAlert();
		assertTrue(shadowOf(alert).getMessage().toString().startsWith("An error occurred"));
		assertEquals(View.GONE, alert.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		click(alert.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(a.isFinishing());
	}

	/**
	 * Typing four or more letters queries at once, without an idle, and each new query closes the
	 * cursor it replaces; "hea", a trailing quote and the three-character "486" leave no list
	 * until Go is clicked.
	 */
	@Test
	public void typingSearchesAndGoSearchesTheText() {
		SearchICD9 a = search("hear");
		Cursor replaced = ((SimpleCursorAdapter) a.getListAdapter()).getCursor();
		((EditText) a.findViewById(R.id.searchtext)).setText("heart");
		assertEquals(List.of("390", "391.9", "402.91", "428.0", "428.9"), column(a, 1));
		assertTrue(replaced.isClosed());
		replaced = ((SimpleCursorAdapter) a.getListAdapter()).getCursor();
		((EditText) a.findViewById(R.id.searchtext)).setText("hea");
		assertNull(a.getListAdapter());
		assertTrue(replaced.isClosed());
		// No cursor is left in the activity's managed list, so the screen closes the cursors it
		// replaces itself.
		assertEquals(List.of(), shadowOf(a).getManagedCursors());

		((EditText) a.findViewById(R.id.searchtext)).setText("heart");
		((EditText) a.findViewById(R.id.searchtext)).setText("heart\"");
		assertNull(a.getListAdapter());

		((EditText) a.findViewById(R.id.searchtext)).setText("486");
		assertNull(a.getListAdapter());
		click(a.findViewById(R.id.go));
		assertEquals(List.of("486"), column(a, 1));
	}

	/**
	 * option3 and option2 narrow the same query to a subset and to nothing, and option1 brings
	 * back the full count.
	 */
	@Test
	public void filterRequeriesTheList() {
		SearchICD9 a = search("unspecified");
		int all = column(a, 1).size();
		click(a.findViewById(R.id.option3));
		assertEquals(List.of("250.00", "272.4", "401.9", "428.0", "465.9", "780.60", "786.50"), column(a, 1));
		click(a.findViewById(R.id.option2));
		assertEquals(List.of(), column(a, 1));
		click(a.findViewById(R.id.option1));
		assertEquals(all, column(a, 1).size());
	}

	/**
	 * The item for the active sort mode is disabled, so choosing a new mode disables its item and
	 * enables the one that was active before.
	 */
	@Test
	public void sortMenuResortsAndDisablesTheActiveItem() {
		SearchICD9 a = search("fever");
		a.openOptionsMenu();
		Menu menu = shadowOf(a).getOptionsMenu();
		assertFalse(menu.findItem(SearchModes.NO_SORT).isEnabled());
		menu.performIdentifierAction(SearchModes.SORT_BY_DESCRIPTION, 0);
		assertEquals(List.of("780.61", "780.60", "780.62", "390", "002.0"), column(a, 1));
		assertTrue(menu.findItem(SearchModes.NO_SORT).isEnabled());
		assertFalse(menu.findItem(SearchModes.SORT_BY_DESCRIPTION).isEnabled());
		menu.performIdentifierAction(SearchModes.SORT_BY_CODE, 0);
		assertEquals(List.of("002.0", "390", "780.60", "780.61", "780.62"), column(a, 1));
		assertTrue(menu.findItem(SearchModes.SORT_BY_DESCRIPTION).isEnabled());
	}

	/**
	 * Row 3 is 428.0; after its flag and tag are set, searching again rebuilds the list from the
	 * database, and the star and tag mark show on that row only, while unmarked rows keep them
	 * INVISIBLE.
	 */
	@Test
	public void rowShowsCodeDescriptionStarAndTagMark() {
		SearchICD9 a = search("heart");
		SDDBAdapter db = new SDDBAdapter(RuntimeEnvironment.getApplication());
		db.openDataBase();
		db.updateCode(a.getListAdapter().getItemId(3), "1");
		db.updateTag(a.getListAdapter().getItemId(3), "chf");
		db.closeDataBase();
		a = search("heart");
		ListView lv = a.getListView();
		View plain = a.getListAdapter().getView(0, null, lv);
		View marked = a.getListAdapter().getView(3, null, lv);
		assertEquals("428.0", ((TextView) marked.findViewById(R.id.code1)).getText().toString());
		assertEquals("Congestive heart failure, unspecified", ((TextView) marked.findViewById(R.id.text1)).getText().toString());
		assertEquals(View.VISIBLE, marked.findViewById(R.id.rowfavview).getVisibility());
		assertEquals(View.VISIBLE, marked.findViewById(R.id.rowtagview).getVisibility());
		assertEquals(View.INVISIBLE, plain.findViewById(R.id.rowfavview).getVisibility());
		assertEquals(View.INVISIBLE, plain.findViewById(R.id.rowtagview).getVisibility());
	}

	/**
	 * The first context-menu item toggles the favorite flag, so two passes give "1" and then "0"
	 * in the requeried list.
	 */
	@Test
	public void longPressAddsAndRemovesAFavorite() {
		SearchICD9 a = search("heart");
		for (String expected : new String[] { "1", "0" }) {
			ListView lv = a.getListView();
			lv.showContextMenuForChild(lv.getChildAt(1));
			shadowOf(latestAlert()).clickOnItem(0);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(expected, column(a, 3).get(1));
		}
	}

	/**
	 * A row with no favorite and no tag opens with the star gone, the tag editor shown and the tag
	 * description hidden.
	 */
	@Test
	public void tapOpensTheDetailScreen() {
		SearchICD9 a = search("heart");
		CodeDetail d = openRow(a, 4);
		assertEquals("428.9", ((TextView) d.findViewById(R.id.detailcode)).getText().toString());
		assertEquals("Heart failure, unspecified", ((TextView) d.findViewById(R.id.detaildescription)).getText().toString());
		assertEquals(View.GONE, d.findViewById(R.id.favview).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.TagEdit).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.TagDescription).getVisibility());
	}

	/**
	 * Each click flips the stored flag, the star's visibility and the button label together.
	 */
	@Test
	public void detailFavoriteButtonFlipsTheFlag() {
		SearchICD9 a = search("heart");
		long id = a.getListAdapter().getItemId(0);
		CodeDetail d = openRow(a, 0);
		Button fav = (Button) d.findViewById(R.id.favorite);
		click(fav);
		assertEquals("1", stored(id, 3));
		assertEquals(View.VISIBLE, d.findViewById(R.id.favview).getVisibility());
		assertEquals("Remove from favorites", fav.getText().toString());
		click(fav);
		assertEquals("0", stored(id, 3));
		assertEquals(View.GONE, d.findViewById(R.id.favview).getVisibility());
		assertEquals("Add to favorites", fav.getText().toString());
	}

	/**
	 * The apostrophe checks that a tag containing a quote is stored exactly as typed; removing the
	 * tag stores null and shows the editor again.
	 */
	@Test
	public void detailAddsAndRemovesATag() {
		SearchICD9 a = search("heart");
		long id = a.getListAdapter().getItemId(0);
		CodeDetail d = openRow(a, 0);
		((EditText) d.findViewById(R.id.editcustomdescription)).setText("O'Neil rule");
		click(d.findViewById(R.id.AddButton));
		assertEquals("O'Neil rule", stored(id, 5));
		assertEquals("O'Neil rule", ((TextView) d.findViewById(R.id.customdescription)).getText().toString());
		assertEquals(View.GONE, d.findViewById(R.id.TagEdit).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.tagview).getVisibility());

		click(d.findViewById(R.id.RemoveButton));
		assertNull(stored(id, 5));
		assertEquals(View.VISIBLE, d.findViewById(R.id.TagEdit).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.TagDescription).getVisibility());
	}

	/**
	 * A two-character tag is rejected with the "Oops!" alert, the stored tag stays null and the
	 * editor stays open.
	 */
	@Test
	public void shortTagBringsOopsAndWritesNothing() {
		SearchICD9 a = search("heart");
		long id = a.getListAdapter().getItemId(0);
		CodeDetail d = openRow(a, 0);
		((EditText) d.findViewById(R.id.editcustomdescription)).setText("ab");
		click(d.findViewById(R.id.AddButton));
		assertEquals("Oops!", shadowOf(latestAlert()).getTitle().toString());
		assertNull(stored(id, 5));
		assertEquals(View.VISIBLE, d.findViewById(R.id.TagEdit).getVisibility());
	}

	/**
	 * Any result from the detail screen, here RESULT_CANCELED as Back gives, makes the list
	 * requery, so the favorite set on row 2 shows without a new search.
	 */
	@Test
	public void backFromDetailRequeriesTheList() {
		SearchICD9 a = search("heart");
		CodeDetail d = openRow(a, 2);
		click(d.findViewById(R.id.favorite));
		d.finish();
		shadowOf(a).receiveResult(new Intent(a, CodeDetail.class), Activity.RESULT_CANCELED, null);
		assertEquals("1", column(a, 3).get(2));
	}
}
