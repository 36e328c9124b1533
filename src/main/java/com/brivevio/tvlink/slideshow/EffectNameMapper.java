package com.brivevio.tvlink.slideshow;

import android.content.Context;
import android.content.res.Resources;

import com.brivevio.tvlink.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class uses the provided context to map transition effects to concrete values.
 */
class EffectNameMapper
{
    private final Context context;

    /**
     * @param context       Must not be null.
     */
    public EffectNameMapper(final Context context)
    {
        this.context = context;
    }

    /**
     * Returns the position of the effect represented by the given string.
     *
     * @param effect      Can be null.
     *
     * @return An integer from 0 to 9 indicating which effect name was found. If an invalid
     *         effect name is given, -1 is returned.
     */
    public int indexOfEffect(final String effect)
    {
        // Starting at -1 and adding n makes the first name 0 and the last 9. For example, spiral
        // gives -1 + 4 = 3. These indexes match the codes read in parseEffectNames.
        int index = -1;
        if (effect != null)
        {
            final Resources RESOURCES = this.context.getResources();

            // Input is compared exactly, case-sensitive, against the current localized strings.
            // Names saved under another locale return -1.
            if (effect.equals(RESOURCES.getString(R.string.slideshow_effect_fade1)))
                index++;
            else if (effect.equals(RESOURCES.getString(R.string.slideshow_effect_fade2)))
                index += 2;
            else if (effect.equals(RESOURCES.getString(R.string.slideshow_effect_blind)))
                index += 3;
            else if (effect.equals(RESOURCES.getString(R.string.slideshow_effect_spiral)))
                index += 4;
            else if (effect.equals(RESOURCES.getString(R.string.slideshow_effect_checker)))
                index += 5;
            else if (effect.equals(RESOURCES.getString(R.string.slideshow_effect_linear)))
                index += 6;
            else if (effect.equals(RESOURCES.getString(R.string.slideshow_effect_stairs)))
                index += 7;
            else if (effect.equals(RESOURCES.getString(R.string.slideshow_effect_wipe)))
                index += 8;
            else if (effect.equals(RESOURCES.getString(R.string.slideshow_effect_random)))
                index += 9;
            else if (effect.equals(RESOURCES.getString(R.string.slideshow_effect_none)))
                index += 10;
        }
        return index;
    }

    /**
     * Returns all the transition display names associated with the string value of the specified
     * JSON array.
     *
     * @param effects       Must not be null or empty.
     *
     * @return An array containing all names associated with the provided effects array. If the
     *         array cannot be parsed, an empty array is returned.
     */
    public String[] parseEffectNames(final String effects)
    {
        // get the display names associated with each effect
        ArrayList<String> effectNames = new ArrayList<>();
        try
        {
            // grab a list of selected integers
            final JSONArray EFFECTS = new JSONArray(effects);
            final int SIZE = EFFECTS.length();
            final Resources RESOURCES = this.context.getResources();
            if (SIZE > 0) // at least 1 effect was found
            {
                // go through all effects that have been selected
                for (int i = 0; i < SIZE; i++)
                {
                    // A value that cannot be read as an int throws JSONException. That discards
                    // every name collected so far, not just this one.
                    final int EFFECT = EFFECTS.getInt(i);

                    // compare the integer value using the parsed results
                    if (EFFECT >= 0)
                    {
                        if (EFFECT == 0) // fade 1
                            effectNames.add(RESOURCES.getString(R.string.slideshow_effect_fade1));
                        else if (EFFECT == 1) // fade 2
                            effectNames.add(RESOURCES.getString(R.string.slideshow_effect_fade2));
                        else if (EFFECT == 2) // blinds
                            effectNames.add(RESOURCES.getString(R.string.slideshow_effect_blind));
                        else if (EFFECT == 3) // spiral
                            effectNames.add(RESOURCES.getString(R.string.slideshow_effect_spiral));
                        else if (EFFECT == 4) // checker
                            effectNames.add(RESOURCES.getString(R.string.slideshow_effect_checker));
                        else if (EFFECT == 5) // linear
                            effectNames.add(RESOURCES.getString(R.string.slideshow_effect_linear));
                        else if (EFFECT == 6) // stairs
                            effectNames.add(RESOURCES.getString(R.string.slideshow_effect_stairs));
                        else if (EFFECT == 7) // wipe
                            effectNames.add(RESOURCES.getString(R.string.slideshow_effect_wipe));
                        else if (EFFECT == 8) // random
                            effectNames.add(RESOURCES.getString(R.string.slideshow_effect_random));
                        else if (EFFECT == 9) // none
                            effectNames.add(RESOURCES.getString(R.string.slideshow_effect_none));
                    }
                }
            }
        }
        catch (final JSONException ignored)
        {
            // On any parse error the result is empty, never partial.
            effectNames = new ArrayList<>();
        }

        // create and return an array of the effect names
        final int LENGTH = effectNames.size();
        final String[] OUT_EFFECTS = new String[LENGTH];
        for (int i = 0; i < LENGTH; i++)
            OUT_EFFECTS[i] = effectNames.get(i);

        return OUT_EFFECTS;
    }
}
