/*
 * Computes fare parts from price-list values read through AtosState: an initial fee chosen by car
 * type, a distance cost at a tariff chosen by car type, the out-of-city flag and a night/holiday
 * check, and a stop-time cost at a per-period rate. The step and period variants convert their
 * counts into meters or seconds and then delegate to the plain methods.
 */
package pl.dramelix.atos.utils;

import android.content.Context;

import java.util.Calendar;

import pl.dramelix.atos.AtosState;

public class PriceCalculator {

    public static Double getInitialCost(Context context) {
        String carType = AtosState.getCarType(context);
        float costInitial;
        // Any car type other than "van" or "cargo" uses the car price list.
        if (carType.equals("van")) {
            costInitial = AtosState.getPriceListVanInitial(context);
        } else if (carType.equals("cargo")) {
            costInitial = AtosState.getPriceListCargoInitial(context);
        } else {
            costInitial = AtosState.getPriceListCarInitial(context);
        }
        return (double) costInitial;
    }

    public static Double calculateCurrentTravelCostKm(int travelledDistance, Context context) {
        int meterPerStep = AtosState.getMeterPerStep(context);
        // Steps are turned into meters, so 100 steps at 10 m per step are charged as 1000 m.
        return calculateCurrentTravelCost(travelledDistance * meterPerStep, context);
    }

    public static Double calculateCurrentTravelCost(int travelledDistance, Context context) {
        String carType = AtosState.getCarType(context);
        float costTarifS1;
        // For each car type the rates are T1 for city by day, T2 for city at night or on a
        // holiday, T3 for out of city by day and T4 for out of city at night or on a holiday.
        if (carType.equals("van")) {
            if (AtosState.getCurrentOrderOutsideCity(context.getApplicationContext())) {
                if (isNightOrHoliday(context)) costTarifS1 = AtosState.getPriceListVanT4(context);
                else costTarifS1 = AtosState.getPriceListVanT3(context);
            } else {
                if (isNightOrHoliday(context)) costTarifS1 = AtosState.getPriceListVanT2(context);
                else costTarifS1 = AtosState.getPriceListVanT1(context);
            }
        } else if (carType.equals("cargo")) {
            if (AtosState.getCurrentOrderOutsideCity(context.getApplicationContext())) {
                if (isNightOrHoliday(context)) costTarifS1 = AtosState.getPriceListCargoT4(context);
                else costTarifS1 = AtosState.getPriceListCargoT3(context);
            } else {
                if (isNightOrHoliday(context)) costTarifS1 = AtosState.getPriceListCargoT2(context);
                else costTarifS1 = AtosState.getPriceListCargoT1(context);
            }
        } else {
            if (AtosState.getCurrentOrderOutsideCity(context.getApplicationContext())) {
                if (isNightOrHoliday(context)) costTarifS1 = AtosState.getPriceListCarT4(context);
                else costTarifS1 = AtosState.getPriceListCarT3(context);
            } else {
                if (isNightOrHoliday(context)) costTarifS1 = AtosState.getPriceListCarT2(context);
                else costTarifS1 = AtosState.getPriceListCarT1(context);
            }
        }
        // The rate applies per 1000 meters, so a rate of 3.0 over 2500 m gives 3.0 * 2.5 = 7.5.
        return (double) (costTarifS1 * (travelledDistance / 1000f));
    }

    public static Double calculateCurrentStopTimeCostPeriods(int stopTimePeriods, Context context) {
        int stopTimePeriod = AtosState.getPriceListStopTimePeriod(context);
        // The period length is multiplied in here and divided out again below, so the result is
        // simply periods times the per-period rate; for example, 3 periods give 3 * rate.
        return calculateCurrentStopTimeCost(stopTimePeriods * stopTimePeriod, context);
    }

    public static Double calculateCurrentStopTimeCost(int stopTime, Context context) {
        float costStopTimePeriod = AtosState.getPriceListStopTime(context);
        int stopTimePeriodSeconds = AtosState.getPriceListStopTimePeriod(context);
        // Float division, so a rate of 0.5 per 60-second period over 90 s gives 0.75; a period of
        // 0 yields Infinity, or NaN when stopTime is also 0, instead of an exception.
        return (double) (costStopTimePeriod * ((float) stopTime / (float) stopTimePeriodSeconds));
    }

    private static boolean isNightOrHoliday(Context context) {
        Calendar calendar = Calendar.getInstance();
        // Night runs from 22:00 through 05:59 in the device's default time zone.
        if (calendar.get(Calendar.HOUR_OF_DAY) >= 22 || calendar.get(Calendar.HOUR_OF_DAY) < 6)
            return true;
        /** DAY_OF_WEEK => 1=Sunday, 2=Monday, ..., 7=Saturday */
        if (calendar.get(Calendar.DAY_OF_WEEK) == 1)
            return true;
        /** MONTH starts with 0=January */
        String monthDay = "" + (calendar.get(Calendar.MONTH) + 1) + "," + calendar.get(Calendar.DATE);
        // The key is month and day without zero padding, so May 3 becomes "5,3".
        return AtosState.getHolidays(context).contains(monthDay);
    }

}
