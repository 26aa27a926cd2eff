package at.ixdavan.bauinf.sensor.android;

import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Step detector and position integrator. On each step it advances posX/posY by a fixed step length
 * along the compass heading. When stair mode applies, it also changes floorLevel by stepHeight.
 */
public class Integration2Body extends Integration {
    private static final Logger logger = Logger.getLogger(Integration2Body.class);

    // get the vertical calibration procedure
    private Calibration detector = new Calibration();
    private double prevHeading = 0.0;     // Hilfsvariable: enthält den letzten Sensorwinkel (Mittel fk. zwei Schritte)
    private double windowElapsed = 1.0;      // countdown for detection of two consecutive steps
    private int sampleCounter;        // number of samples received after the last step
    private double elapsedTime;    // Länge des ausgewerteten Zeitfensters
    private int windowCount;        // Länge des Zeitfensters des letzten Schrittes
    private double minIntegralSq = 100000.0;    //Hilfsvariable: enthält kleinstes Quadrat von integralZ (Nullstellensuche)
    private boolean stepFlag = false; // Hilfsvariable: Schrittflag, wird gesetzt wenn Schritt auftritt
    private double[] accumulatedAccel = {0.0, 0.0, 0.0}; // integration of strapdown acceleration
    private double prevIntegralSum;
    private double integralSum;
    private double integralZ;
    private double prevVelocityZ;
    private double velocityZ;
    private double headingSum;
    private double heading = 0.0;
    private double pendingHeading = 0.0;
    private double stepDx;    // Ergebnis der zweifachen Integration: Schrittvektor in Sensorkoordinaten
    private double stepDy;
    private double stepDz;
    private double totalLength;    //hier wird die gesamte zurueckgelegte distanz mitgeschrieben (Gesamtweg)
    private double posX; //Ergebnis der vierfachen Integration: Gesamtdistanz in Sensorkoordinaten
    private double posY;
    private double floorLevel; // Stockwerksniveau, wird bei Stufen um die Stufenhoehe veraendert
    private int stepCount;        // number of steps since start of integration
    private ArrayList<double[]> debugSamples = new ArrayList<double[]>();
    private ArrayList<double[]> debugEstimates = new ArrayList<double[]>();
    private double[] lastDebugSample = {0, 0, 0, 0};
    private double currentStepLength;
    private double stepThreshold;

    // settings
    private final int sensorPosition;
    private final double aDiff;                    // Betrag Unterschied lokales Min zum lokalen Max
    private final double tDiffDefault;            //hier wird die default-Größe der Zeitdifferenz zwischen zwei Schritten festgehalten
    private final double tDiffStart;            //hier wird die Größe der Zeitdifferenz zwischen zwei Schritten bei einem Beginn der Detektion festgehalten
    private final double stepTimeInterval;        //recheninterval (Abstand in dem Schritt gesucht wird)
    private final int lookAhead;                    //Look ahead minimum um zu entscheiden ob ein bestimmtes Sample ein lokales Minimum ist.
    private final int stepsVMin;                    //Startpunkt fuer Geschwindigkeitsberechnung (Verschiebungsbeitrag zur Schrittvektorlänge)
    private final int stepsVMax;                //Endpunkt fuer Geschwindigkeitsberechnung (Verschiebungsbeitrag zur Schrittvektorlänge)
    private final double checkV;   //Grenze zur erkennung des Richtungswechsels
    private final boolean checkDirection;
    private final boolean ifStairs;                //Flag ob Stufendetektion durchgefuehrt wird
    private final double stepHeight;        //Stufenhoehe
    private final double stairWidth;
    private final double stepLength;//erwarteter Schrittvektor wenn keine Stufen detektiert sind
    private final double stepLengthBackward;//erwarteter Schrittvektor wenn keine Stufen detektiert sind
    private final double stairReductionFactor;//Stufenschwelle zwischen 2D und 3D Auswertung

    public Integration2Body(Configuration settings) {
        super(settings);
        sensorPosition = settings.getInt("SENSOR_POSITION", 3);
        aDiff = settings.getDouble("A_DIFF", 3.0);
        tDiffDefault = settings.getDouble("T_DIFF", 0.6);
        // Reads the same key as tDiffDefault, so the two defaults differ only when T_DIFF is
        // absent.
        tDiffStart = settings.getDouble("T_DIFF", 0.5);
        stepTimeInterval = settings.getDouble("STEP_TIMEINTERVAL", 1.2);
        lookAhead = settings.getInt("LOOK_AHEAD_FOR_EXTREMAL", 7);
        stepsVMin = settings.getInt("NSTEPV_LOW", 5);
        stepsVMax = settings.getInt("NSTEPV_HIGH", 30);
        checkV = settings.getDouble("CHECK_V", 0.1);
        checkDirection = settings.getBoolean("CHECK_DIRECTION", false);
        ifStairs = settings.getBoolean("IF_STAIRS", true);
        stepHeight = settings.getDouble("STEP_HEIGHT", 0.15);
        stairWidth = settings.getDouble("STUFEN_BREITE", 0.3);
        stepLength = settings.getDouble("L_STEP", 0.9);
        stepLengthBackward = settings.getDouble("L_STEP_BACKWARD", 0.6);
        stairReductionFactor = settings.getDouble("STUFEN_RED_FAKTOR", 0.80);

        floorLevel = settings.getDouble("STOCKWERKS_NIVEAU", 0.0);
        currentStepLength = stepLength;
        stepThreshold = tDiffDefault;
    }

    @Override
    public int getWindowSize() {
        // The window is the current sample (index 1), lookAhead future samples and one previous
        // sample (index 0). With the default of 7 that makes 9.
        return lookAhead + 2;
    }

    @Override
    protected Calibration getDetector() {
        return detector;
    }

    @Override
    public boolean hasStep() {
        // A step counts as found only once the calibration has produced start values.
        return detector.getStartValues() != null;
    }

    @Override
    public void feed(ArrayList<double[]> samples) {
        if (!hasStep()) {
            detector.initialize(samples);
        }
    }

    /**
     * Vorgehensweise: Es wird sukzessive von samplesIn gelesen. Sobald eine Schrittanzahl in samplesIn dazu führen
     * kann, dass alle Samples für Schrittlänge und Geschwindigkeit verarbeitet wurden, wird ein Freak-Statement
     * erzeugt und diesem die entsprechende Schrittvektor-Messungen hinzugefügt.
     * Zum Aufruf: samplesIn wird in der Input Klasse erzeugt und von einer anderen Methode (prepareSamples?) in dieser
     * Klasse (Integration) frei gegeben
     *
     * @param unprocessed übergebene Sampleliste Gyro, Beschl, Compass
     * @return Liste mit Sample-Liste und den Schrittvektoren (v^Vecktorgröße)
     */
    public ArrayList<double[]> process(ArrayList<double[]> unprocessed) {

        // Only sensorPosition 1 or 2 adds entries to this list. Any other value gives an empty
        // result while the state still advances.
        ArrayList<double[]> result = new ArrayList<double[]>();
        // aktueller Schritt braucht resettung +NaN und Sensorlage

        prepareSamples(unprocessed);

        //Hauptschleife (stellt Sample-Fenster nach und trifft Schrittentscheidung)
        while (unprocessed.size() > 0) {
            // Schiebefenster in samplesIn
            // Lookhead: kann als sub-ArrayList erzeugt werden
            // entfernen des ersten enthaltenen Samples bei samplesIn
            // Array samples enthält nur die (lookahead x + 2) Samples des Zeitfensters, ab dem das erste Element als aktuell betrachtet wird
            shiftWindow(unprocessed);

            //aktuelles deltaT als Erwartungswert der Messintervalle
            double deltaT = samples.get(1)[0] - samples.get(0)[0];

            //detect development of acceleration
            boolean maybePeak = samples.get(1)[3] > 2.0;  // check if acceleration vector threshold is overrun -> maybe a maximum
            double deltaA = 0;
            // Index 1 stays a peak candidate only if no look-ahead sample exceeds it. deltaA
            // records the largest drop after it.
            for(int i = 2; maybePeak && i< lookAhead +2; i++) {
                if(samples.get(i)[3] > samples.get(1)[3]) { //detect possible peak (not maximal if future value is greater that the actual value)
                    maybePeak = false;
                }
                // integration of the earth z axis
                integralZ = integralZ + ((samples.get(i - 1)[3] + samples.get(i)[3]) / 2) * (samples.get(i)[0] - samples.get(i - 1)[0]);
                minIntegralSq = Math.min(minIntegralSq, integralZ * integralZ);
                deltaA = Math.max(deltaA, Math.abs(samples.get(1)[3] - samples.get(i)[3]));
            }

            // increase time distance between two steps in the init part
            stepThreshold = tDiffDefault;
            // The step threshold becomes tDiffStart once onStateChanged(true) has been received,
            // and stays tDiffDefault otherwise.
            if(isInitialized()) {
                stepThreshold = tDiffStart;
            }

            // if there is a step
            if (maybePeak && deltaA > aDiff && windowElapsed > stepThreshold) {
                // mark steps for velocity detection, averaging numbers, calculate heading
                stepFlag = true; //! wird bei vII nicht benoetigt, wird aber in dem Sample-Loop gebraucht um Planarisiertes Sample zu erzeugen

                // step detected
                headingSum = headingSum / windowCount;
                // in double heading die aktuelle Richtung (Schrittmitte - kompensation der Abtastrate)
                heading = samples.get(0)[12] * Math.PI / 180;
                // The averaged value from the line before is overwritten at once. The heading
                // actually used is the heading of sample 0.
                headingSum = heading;

                // Before the first step, the leftover integrals from the unwalked start are
                // cleared so they cannot affect the stair or direction tests.
                if (stepCount < 1) { //sonst waere hier backHeading = 0 -> dann auch totalLength = 0 da nachfolgend v3step= 0 -> ?
                    //to reset
                    accumulatedAccel[0] = accumulatedAccel[1] = accumulatedAccel[2] = 0;
                    prevVelocityZ = 0;
                    velocityZ = 0;
                    prevIntegralSum = 0;
                    integralSum = 0;
                }

                double stepZ = Math.abs(accumulatedAccel[2]);

                // Precedence is ((!ifStairs && !initialized) || stepZ below threshold). With
                // defaults 0.8 * 0.15 = 0.12, a vertical displacement below 0.12 counts as level
                // walking.
                if (!ifStairs && !isInitialized() || stepZ < stairReductionFactor * stepHeight) {//modus ohne stufensensibilitaet oder stufe ist unterhalb der stufenschwelle
                    currentStepLength = stepLength;

                    // Änderung der Schrittlänge bei Änderung der Geh-Richtung
                    if (checkDirection && integralSum - prevIntegralSum > checkV && stepCount > 2) {
                        // A backward step gets a negative length. After the cosine below, it moves
                        // the position opposite to heading.
                        currentStepLength = -stepLengthBackward;
                    }
                    if (stepCount > 0) { //Längen-Kompensation bei Kurven
                        // Curve compensation. For example, a 60 degree turn between steps scales
                        // the length by cos(30 degrees), about 0.87.
                        currentStepLength *= Math.abs(Math.cos((headingSum - prevHeading) / 2));// 2 wegen 2 Schritte
                    }

                    // 1. Variante Berechnung ohne Stufeninformation
                    stepDx = Math.cos(heading) * currentStepLength;
                    stepDy = Math.sin(heading) * currentStepLength;
                    stepDz = 0;

                } else {//modus mit stufensensibilitaet und mindestens einer stufe falls kein gehrichtungswechsel
                    //Annahme Gehrichtungswechsel im Bereich von Stufen nicht sinnvoll

                    // 1. Variante Berechnung mit Stufeninformation
                    // annehmen der Stuffenbreite als Schrittlaenge
                    currentStepLength = stairWidth;
                    stepDx = Math.cos(heading) * currentStepLength;
                    stepDy = Math.sin(heading) * currentStepLength;
                    // Moves stepHeight up or down, with the sign taken from the integrated
                    // vertical displacement. stepZ is nonzero here because it is at least 0.12 by
                    // default.
                    stepDz = -accumulatedAccel[2] / stepZ * stepHeight;
                }

                // determine floor level
                posX += stepDx;
                posY += stepDy;
                floorLevel += stepDz;

                totalLength += currentStepLength;
                stepCount++;

                // Ausgabe (Keine Integration, kann für Route gebraucht werden)
                if (sensorPosition == 1)
                    result.add(new double[]{samples.get(0)[0], posY, posX, floorLevel});
                if (sensorPosition == 2)
                    result.add(new double[]{samples.get(0)[0], -posY, posX, floorLevel});


                // alle notwendigen Hilfsvariablen zurÃ¼cksetzten

                prevHeading = headingSum;
                headingSum = 0;
                windowCount = 0;
                elapsedTime = 0;
                stepDx = stepDy = stepDz = 0;
                // prevIntegralSum keeps the previous stride's value for the backward-walk test on
                // the next step.
                prevIntegralSum = integralSum;
                integralSum = 0;
                sampleCounter = 0;
                windowElapsed = 0;

                accumulatedAccel[0] = 0;
                accumulatedAccel[1] = 0;
                accumulatedAccel[2] = 0;
            } else {// if there is no step
                elapsedTime += deltaT;

                // If no step occurs within stepTimeInterval seconds, the per-step accumulators
                // reset so a long pause does not distort the next step.
                if (windowElapsed < stepTimeInterval) {
                    // allow two consecutive steps only, if step interval is less than stepTimeInterval
                    windowElapsed += deltaT;
                    windowCount++;
                    // sum up heading
                    headingSum += samples.get(1)[12] * Math.PI / 180;
                } else {
                    headingSum = 0;
                    windowCount = 0;
                    prevIntegralSum = integralSum;
                    integralSum = 0;
                    sampleCounter = 0;
                    windowElapsed = 0;
                }
            }

            // acceleration integration -> position map
            // lastSample ??  Globale Sample-Variable um die letzte Verarbeitung abzuspeichern und im nachhinein mit dem ersten Sample wieder zu integrieren
            double[] sample = { samples.get(1)[0], 0, 0, 0};

            double[] newDebugSample = null;
            if (logger.isDebugEnabled()) {
                newDebugSample = new double[sample.length];
                System.arraycopy(sample, 0, newDebugSample, 0, sample.length);
            }

            double accelXYZavg;
            for (int i = 1; i < 4; i++) {
                // acceleration
                sample[i] = (samples.get(1)[i] + samples.get(0)[i]) / 2 * deltaT + lastSample[i];
                // Korrektur Z-Komponente wenn ein Schritt vorhanden ist (siehe Chen-Liu erster Ansatz, aber geÃ¤ndert fÃ¼r Zwei-Sensoransatz)
                if (stepFlag && i == 3) { // Z-Komponente
                    sample[3] = 0;
                    accumulatedAccel[2] = 0;
                    stepFlag = false;
                }

                accelXYZavg = (sample[i] + lastSample[i]) / 2;

                if (logger.isDebugEnabled()) {
                    newDebugSample[i] = lastDebugSample[i] + accelXYZavg * deltaT;
                }

                // integration of acceleration for vertical calibration
                accumulatedAccel[i-1] = accumulatedAccel[i-1] + accelXYZavg * deltaT;
            }

            // some sensitiveness detection to get velocity
            if (logger.isDebugEnabled()) {
                double[] sampleCopy= new double[sample.length];
                System.arraycopy(sample, 0, sampleCopy, 0, sample.length);
                debugSamples.add(sampleCopy);
                debugEstimates.add(newDebugSample);

                lastDebugSample = newDebugSample;
            }
            // Velocity integration uses only samples stepsVMin+1 through stepsVMax-1 after a step.
            // With defaults, that is samples 6 to 29.
            if (sampleCounter < stepsVMax) {
                if (sampleCounter > stepsVMin) {
                    // integration of acceleration for velocity detection
                    velocityZ = ((samples.get(1)[5] + samples.get(0)[5]) * deltaT / 2 + velocityZ);
                    // integration of velocity for step length detection
                    integralSum += ((velocityZ + prevVelocityZ) * deltaT / 2);
                    prevVelocityZ = velocityZ;
                }
                sampleCounter++;
            }

            //speichere Ergebnis dieses Durchlaufs für nächsten Durchlauf
            lastSample = sample;
            // integralZ restarts from the integrated vertical velocity, so the look-ahead
            // integration above continues from it.
            integralZ = lastSample[3];
        }
        return result;
    }

    /**
     * Filled only while debug logging is enabled, and never cleared, so the list grows with every
     * processed sample.
     */
    public ArrayList<double[]> getDebugSamples() {
        return debugSamples;
    }

    public ArrayList<double[]> getDebugEstimates() {
        return debugEstimates;
    }
}
