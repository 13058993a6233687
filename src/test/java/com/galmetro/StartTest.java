package com.galmetro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase
{
	@Test
	public void firstStartCopiesTheDatabaseAndOpensTheMainScreen() throws Exception
	{
		LoadingActivity loading = Robolectric.setupActivity(LoadingActivity.class);
		waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
		Intent next = shadowOf(loading).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(8, db().getVersion());
		Cursor c = db().rawQuery("select count(*) from vm_meal", null);
		assertTrue(c.moveToFirst());
		c.close();
	}
}
