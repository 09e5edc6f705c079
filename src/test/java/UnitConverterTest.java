import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The unit converter, driven by its keys in the running MIDlet. */
public class UnitConverterTest {

    @Before
    public void openConverter() throws Exception {
        Host.start();
        Host.open(2);
    }

    static int state(String name) throws Exception {
        return (Integer)Host.get(Host.current(), name);
    }

    /** Focus moves through rows 0-4: category, from unit, from value, to unit, to value. */
    static void focus(int row) throws Exception {
        for (int i = 0; i < 10 && state("focusedRow") != row; i++) {
            Host.keys(Host.DOWN);
        }
    }

    @Test
    public void typingIntoEitherFieldConvertsIntoTheOther() throws Exception {
        // Length: from km (6) to m (5).
        focus(1);
        Host.keys(Host.RIGHT);
        assertEquals(6, state("fromIndex"));
        focus(2);
        Host.type("2");
        assertEquals("2000", Host.field().values[1]);
        focus(4);
        Host.type("500");
        assertEquals("0.5", Host.field().values[0]);
        Host.keys(Host.CLEAR);
        assertEquals("0.05", Host.field().values[0]);
    }

    @Test
    public void temperatureUsesItsFormulas() throws Exception {
        focus(0);
        Host.keys(Host.RIGHT, Host.RIGHT, Host.RIGHT, Host.RIGHT);
        assertEquals(4, state("categoryIndex"));
        focus(3);
        Host.keys(Host.RIGHT);
        focus(2);
        Host.type("100");
        assertEquals("212", Host.field().values[1]);
        focus(4);
        Host.type("32");
        assertEquals("0", Host.field().values[0]);
    }

    @Test
    public void dropdownPicksAnEntryAndACategoryResetsBothUnits() throws Exception {
        focus(3);
        Host.keys(Host.SOFT_RIGHT);
        assertTrue((Boolean)Host.get(Host.current(), "menuOpen"));
        Host.keys(Host.DOWN, Host.DOWN, Host.SELECT);
        assertFalse((Boolean)Host.get(Host.current(), "menuOpen"));
        assertEquals(7, state("toIndex"));
        focus(2);
        Host.type("1");
        assertEquals("39.37008", Host.field().values[1]);
        // Select on a unit row opens the dropdown too; choosing a category puts both units on
        // its base unit (factor 1).
        focus(0);
        Host.keys(Host.SELECT, Host.DOWN, Host.SELECT);
        assertEquals(1, state("categoryIndex"));
        assertEquals(state("fromIndex"), state("toIndex"));
        assertEquals("1", ((String[])Host.get(Host.current(), "factors"))[state("toIndex")]);
    }
}
