package com.raldetia.mcaliper;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.raldetia.mcaliper.view.activity.SelectTemplateActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2: sign in by hand; tools and settings load, then the templates. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        App.startServer();
    }

    @After
    public void tearDown() {
        App.stopServer();
    }

    @Test
    public void signInOpensTemplates() throws Exception {
        Activity next = App.signIn("operator@example.com", "secret");
        assertEquals(SelectTemplateActivity.class, next.getClass());
        RecyclerView grid = next.findViewById(R.id.select_template_recycler_view);
        assertEquals(3, grid.getAdapter().getItemCount());
    }
}
