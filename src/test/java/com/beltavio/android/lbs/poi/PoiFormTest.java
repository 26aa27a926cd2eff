/*
 * Reads the venue's POI form from its XML and wraps it in a PoiForm. It checks that the form only
 * validates once both its first field and its main rule's reply address are filled in. It then
 * writes the form to a file, reads it back, and checks that both values were kept and that the
 * copy still validates.
 */
package com.beltavio.android.lbs.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.beltavio.android.app.VenueDb;
import com.beltavio.android.lbs.poi.forms.Form;
import com.beltavio.android.lbs.poi.forms.FormSerializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A POI form is read from its XML, validated (required field, reply address of its send rule) and saved back. */
@RunWith(RobolectricTestRunner.class)
public class PoiFormTest {

    @Test
    public void requiredFieldAndReplyAddressDecideValidityAndValuesSurviveSaving() throws Exception {
        Form form = FormSerializer.readForm(new ByteArrayInputStream(VenueDb.FORM.getBytes(StandardCharsets.UTF_8)));
        assertNotNull(form);
        PoiForm poiForm = new PoiForm(form, null);
        assertEquals("Visit report", poiForm.getTitle());
        // When freshly read, the form is invalid.
        assertFalse(poiForm.validate(true));

        poiForm.getAllFields().get(0).getField().setUserValue("door 3 jams");
        // One value alone is not enough; the reply address is still empty.
        assertFalse(poiForm.validate(true));
        form.getMainRule().replyTo.setUserValue("me@example.org");
        assertTrue(poiForm.validate(true));

        File dir = Files.createTempDirectory("form").toFile();
        // The result of writeForm is read again directly, so both values have to go through the
        // file.
        Form again = FormSerializer.readForm(FormSerializer.writeForm(form, new File(dir, "visit.xml")));
        assertEquals("door 3 jams", again.getFields().get(0).getValue());
        assertEquals("me@example.org", again.getMainRule().replyTo.getText());
        assertTrue(new PoiForm(again, null).validate(true));
    }
}
