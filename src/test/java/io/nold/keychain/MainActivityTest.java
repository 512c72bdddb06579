package io.nold.keychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void newUserSeesTheStartScreenWithSetUpAndLogIn() throws Exception {
        MainActivity activity = launch().get();
        TextView setup = activity.findViewById(R.id.tvSetup);
        TextView login = activity.findViewById(R.id.tvLogin);
        assertEquals(View.VISIBLE, setup.getVisibility());
        assertTrue(setup.hasOnClickListeners());
        assertTrue(login.hasOnClickListeners());
    }
}
