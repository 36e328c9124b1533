package com.brivevio.tvlink.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class IsoDateFormat extends DateFormat
{
    //region attributes

    private static final Calendar sharedCalendar;
    private static final NumberFormat sharedNumberFormat;

    static
    {
        sharedCalendar = new GregorianCalendar();
        sharedNumberFormat = new DecimalFormat();
    }

    //endregion

    //region constructor

    public IsoDateFormat()
    {
        numberFormat = sharedNumberFormat;
        calendar = sharedCalendar;
    }

    //endregion

    //region logic

    @Override
    public StringBuffer format(final Date date, final StringBuffer toAppendTo, final FieldPosition fieldPosition)
    {
        return(toAppendTo.append(IsoDateUtils.format(date)));
    }

    /**
     * <p>
     *     Parses the specified date format.
     * </p>
     * @param string
     * the string to parse for the date
     * @param position
     * the current parse position
     * @return
     * the parsed <code>Date</code>
     */
    @Override
    public Date parse(final String string, final ParsePosition position)
    {
        Date date;

        date = null;

        try
        {
            date = IsoDateUtils.parse(string, position);
        }
        catch(final ParseException ignored)
        {
            // no logic needed
        }

        return(date);
    }

    /**
     * <p>
     *     Parses the specified date format.
     * </p>
     * @param string
     * the string to parse for the date
     * @return
     * the parsed <code>Date</code>
     * @throws java.text.ParseException
     * if the string cannot be parsed
     */
    @Override
    public Date parse(final String string) throws ParseException
    {
        return(IsoDateUtils.parse(string, new ParsePosition(0)));
    }

    @Override
    public Object clone()
    {
        // This date format is state less
        return(this);
    }

    @Override
    public String toString()
    {
        return(getClass().getName());
    }

    //endregion
}
