package com.dorrito.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest extends AppTestBase {

    @Test
    public void knownDriverEntersAndMainShowsCodeAndName() {
        MainActivity main = login("123456", "1234");
        assertTrue(app().mSesion.mSesionActiva);
        assertEquals("123456 JUAN GARCIA LOPEZ", main.getSupportActionBar().getTitle().toString());
    }
}
