/*
 * Runs a timed agree/disagree questionnaire on top of a splash view. Four intro cards come first,
 * then 24 statements. Each statement is answered by dragging right (3), dragging left (1), or
 * tapping unsure or running out of time (2). A java.util.Timer ticking every millisecond drives a
 * 3 s start countdown, the clock in the title and a 24 s per-question limit, posting view work to
 * the main thread. advanceQuestion records each answer and auto-fills repeats; after the last one,
 * showResults scores the answers and leads through dialogs to finishSpeedReading, which saves a
 * Survey and returns home.
 */
package com.melvelia.splash;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.text.InputType;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvelia.splash.model.Answer;
import com.melvelia.splash.model.Lookup;
import com.melvelia.splash.model.Scorecard;
import com.melvelia.splash.model.Splash;
import com.melvelia.splash.model.Survey;

import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class SpeedReadingFragment extends AspectNavigatorFragment {
    /**
     * Length in ms of the countdown before questions resume; startTimer shows 3 at once, and the
     * timer task then shows 2, 1 and finally GO as this runs down.
     */
    private static final long COUNTDOWN_TIME = 3000;

    /**
     * Intro cards use stages 0 to 3; advanceQuestion steps from 3 past this value straight to 5,
     * and every stage above it means questions are live.
     */
    private static final int ONBOARDING_STEPS = 4;

    /**
     * String resource ids of the 24 statements; index % 8 picks the category (its colour and
     * scored aspect) and index / 8 the round A, B or C.
     */
    private ArrayList<Integer> questionIds;
    /**
     * One value per question in order: 3 agree, 1 disagree, 2 unsure or timed out; showResults
     * reads all 24 positions.
     */
    private ArrayList<Integer> answers;
    /**
     * Wall-clock ms at which each answer was recorded, kept parallel to answers.
     */
    private ArrayList<Long> answerTimes;
    /**
     * Whether each answer was filled in by the repeat rule in advanceQuestion rather than by the
     * user, parallel to answers.
     */
    private ArrayList<Boolean> answersAutomatic;
    /**
     * Index of the question on screen; it equals questionIds.size() once every answer is in.
     */
    private int currentQuestion;
    private int onboardingStage;

    /**
     * 1 for the older question set, whose statements get an intro prefix on screen, 2 for the
     * self/other sets.
     */
    private int questionVersion;

    /**
     * Base for each tick's elapsed time, set by the first tick after every start; startTimer
     * clears it so time spent paused is not counted.
     */
    private Date timerStart;
    /**
     * Set on the very first tick and kept across pauses and restores, so the survey records when
     * the first countdown began.
     */
    private Date startDate;
    private Timer countdownTimer;
    private AlertDialog completionDialog;
    private AlertDialog emailDialog;
    /**
     * Whichever dialog onPause hid, shown again and cleared by onResume.
     */
    private AlertDialog hiddenDialog;
    private RelativeLayout questionContainer;
    private CardView questionCard;
    private TextView questionTitle;
    private RelativeLayout supplementaryButtonContainer;
    private Button supplementaryButton;
    private ProgressBar supplementaryProgress;

    private TextView agreeLabel;
    private TextView disagreeLabel;
    private TextView countdownView;

    private FrameLayout thumbContainer;
    private FrameLayout leftThumb;
    private FrameLayout rightThumb;

    /**
     * Ms spent on questions only, excluding start countdowns and pauses; shown in the title and in
     * the completion dialog.
     */
    private long elapsedTime;
    /**
     * Ms left of the start countdown; once negative, ticks count toward elapsedTime instead.
     */
    private long countdownMillis;
    /**
     * Ms left for the current question, reset to 24000 per question; when it reaches zero the
     * question is answered 2.
     */
    private long questionCountdownMillis;
    /**
     * Elapsed ms since timerStart at the previous tick, so each tick works on the real gap since
     * then rather than assuming 1 ms.
     */
    private long lastElapsed;
    private String practitionerName;
    private boolean practitionerMode;
    private boolean assessOther;

    /**
     * X of the previous touch event in the current drag, null between drags.
     */
    private Float dragStartX;
    /**
     * X where the current drag began; the agree/disagree score is measured from this point.
     */
    private Float touchDownX;
    /**
     * The question card's x before any drag, captured on the first handled touch and animated back
     * to on each release.
     */
    private Float restingX;

    /**
     * True while a Timer is scheduled for questions; the pause menu title follows it.
     */
    private boolean running;
    /**
     * Gates touch handling: false during the start countdown and while stopped, true 500 ms after
     * GO, or at once on intro cards.
     */
    private boolean canTap;
    /**
     * Set when the quit dialog is confirmed, so the next isValid call lets the exit go through
     * without asking again.
     */
    private boolean quitting;

    /**
     * Set by tapping unsure during questions; while it is true, work posted by updateCountdownBar
     * does nothing. resetQuestionCountdown clears it.
     */
    private boolean supplementaryButtonPressed;
    /**
     * Once true, the timer task stops counting, touches are ignored and the question card is
     * hidden.
     */
    private boolean questionnaireComplete;

    /**
     * Packs the arguments into a Bundle; onCreate reads the three scalar values back when there is
     * no saved state, and "splashes" is not read in this class.
     */
    public static SpeedReadingFragment newInstance(ArrayList<Splash> splashes, String practitionerName, boolean practitionerMode, boolean assessOther) {
        SpeedReadingFragment result = new SpeedReadingFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("splashes", splashes);
        bundle.putString("practitionerName", practitionerName);
        bundle.putBoolean("practitionerMode", practitionerMode);
        bundle.putBoolean("assessOther", assessOther);
        result.setArguments(bundle);
        return result;
    }

    /**
     * Callers pass currentQuestion, which equals the number of answers already held, so add(index,
     * ...) appends and the three lists stay aligned by question. The timestamp is taken now, for
     * automatic answers too.
     */
    private void recordAnswer(int index, int answer, boolean automatic) {
        answerTimes.add(new Date().getTime());
        answers.add(index, answer);
        answersAutomatic.add(automatic);
    }

    /**
     * Takes whole seconds left. A positive value shows that digit; 0 shows GO in inverted colours
     * and, 500 ms later, hides the view, restores the colours and enables taps. Every call first
     * disables taps, so input stays off until that delayed step runs, and a negative value only
     * disables taps.
     */
    private void showCountdown(long time) {
        canTap = false;
        if (time > 0) {
            // Concatenating with an empty string turns the long into its decimal text.
            countdownView.setText("" + time);
            if (countdownView.getVisibility() != View.VISIBLE) {
                countdownView.setVisibility(View.VISIBLE);
            }
        } else if (time == 0) {
            countdownView.setText(getString(R.string.STATIC_GO));
            countdownView.setBackgroundColor(getResources().getColor(R.color.white));
            countdownView.setTextColor(getResources().getColor(R.color.black));
            countdownView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // getResources throws once the fragment is detached, which can happen within
                    // the 500 ms; the catch stops that from crashing the app.
                    try {
                        countdownView.setVisibility(View.GONE);
                        countdownView.setBackgroundColor(getResources().getColor(R.color.black));
                        countdownView.setTextColor(getResources().getColor(R.color.white));
                        canTap = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 500);
        }
    }

    /**
     * Builds a Survey from the three parallel lists, using each answer's position 0 to 23 as its
     * question number. It links the survey and the splash both ways, saves them, and then leaves
     * the screen.
     */
    private void finishSpeedReading(final Splash splash, boolean willResearch) {
        Survey survey = new Survey();
        survey.setStartedAt(startDate);
        survey.setPractitionerName(practitionerName);
        survey.setPractitionerMode(practitionerMode);
        survey.setAssessOther(assessOther);
        survey.setInterestedInResearch(willResearch);
        // Index into answersAutomatic and answerTimes; it relies on the three lists having equal
        // length.
        int currentAnswer = 0;
        for (Integer answer : answers) {
            Answer newAnswer = new Answer();
            newAnswer.setQuestion(currentAnswer);
            newAnswer.setAnswer(answer);
            newAnswer.setAutomatic(answersAutomatic.get(currentAnswer));
            newAnswer.setTimeAnswered(new Date(answerTimes.get(currentAnswer)));
            newAnswer.setSurvey(survey);
            survey.addAnswer(newAnswer);
            currentAnswer++;
        }
        survey.setProject(splash);
        splash.setSpeedReading(survey);
        Splash.save(splash, getActivity(), "Speed Reading", true);
        // Waits 1.5 s after saving, off the UI thread, then switches back to the UI thread to
        // return home, unless the screen has been left by then.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1500);
                    final MainActivity activity = (MainActivity) getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                exitImmersiveMode();
                                activity.resetNavigation();
                                activity.navigateBackToHome();
                                activity.clearCaches();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Splits ms into minutes, leftover seconds and leftover hundredths; 83456 ms gives "01:23:45".
     * Minutes do not wrap at 60.
     */
    private String formatTime(long timeMillis) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeMillis);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeMillis) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeMillis));
        long centiseconds = (timeMillis - (TimeUnit.MINUTES.toMillis(minutes) + TimeUnit.SECONDS.toMillis(seconds))) / 10L;
        return String.format("%02d:%02d:%02d", minutes, seconds, centiseconds);
    }

    /**
     * The one path out of any intro or question card. It spins the card a full turn and advances
     * onboardingStage, starting the timer instead of recording anything when the intro ends.
     * During questions it records the answer, auto-answers repeats, then either shows results or
     * recolours the border and thumbs for the next category. Finally it resets the 24 s limit and
     * redraws the card.
     */
    private void advanceQuestion(int answer) {
        splashView.setSplashFillColour(getResources().getColor(R.color.speed_reading_background));
        agreeLabel.setVisibility(View.GONE);
        disagreeLabel.setVisibility(View.GONE);
        splashView.resetEditState();
        // animate().rotation(360) is absolute, so a card already at 360 would not move; resetting
        // it to 0 makes each call spin again.
        if (questionContainer.getRotation() == 360) {
            questionContainer.setRotation(0);
        }
        questionContainer.animate().rotation(360);
        if (onboardingStage < ONBOARDING_STEPS) {
            onboardingStage += 1;
        }
        // Stage 3's GO lands here: the stage goes from 4 to 5 in one call, so 4 is never seen
        // between calls, and question 0's colours are set before the countdown starts.
        if (onboardingStage == ONBOARDING_STEPS) {
            onboardingStage += 1;
            splashView.setBorderColour(splashView.getCategoryColour(0));
            leftThumb.setBackgroundColor(splashView.getCategoryColour(0));
            rightThumb.setBackgroundColor(splashView.getCategoryColour(0));
            startTimer();
        } else if (onboardingStage > ONBOARDING_STEPS) {
            // Guards against a call after the last question, such as a late timeout, adding a 25th
            // answer.
            if (currentQuestion < questionIds.size()) {
                recordAnswer(currentQuestion, answer, false);
            }
            currentQuestion++;
            // From question 16 on, each question has two earlier ones in its category, 8 and 16
            // back. If both hold the same definite answer, that answer is recorded automatically.
            // For example, at 16 with answers 8 and 0 both 3, question 16 gets 3 and the loop
            // moves to 17, repeating until a mismatch, an unsure answer or the end.
            if (currentQuestion > 15) {
                while (currentQuestion < questionIds.size()) {
                    int lastValueFirstQuestion = answers.get(currentQuestion - 8);
                    int lastValueSecondQuestion = answers.get(currentQuestion - 16);
                    if (lastValueFirstQuestion != 2 && lastValueSecondQuestion != 2 && lastValueFirstQuestion == lastValueSecondQuestion) {
                        recordAnswer(currentQuestion, lastValueFirstQuestion, true);
                        currentQuestion++;
                    } else {
                        break;
                    }
                }
            }
            // The auto-fill may already have reached the end, so this one check covers both a
            // manual and an automatic last answer.
            if (currentQuestion == questionIds.size()) {
                splashView.setBorderColour(getResources().getColor(R.color.speed_reading_outline));
                leftThumb.setBackgroundColor(getResources().getColor(R.color.speed_reading_outline));
                rightThumb.setBackgroundColor(getResources().getColor(R.color.speed_reading_outline));
                showResults();
            } else if (onboardingStage > ONBOARDING_STEPS) {
                // Categories repeat every 8 questions, so question 13 takes category colour 5.
                int modulo = currentQuestion % 8;
                splashView.setBorderColour(splashView.getCategoryColour(modulo));
                leftThumb.setBackgroundColor(splashView.getCategoryColour(modulo));
                rightThumb.setBackgroundColor(splashView.getCategoryColour(modulo));
            } else {
                splashView.setBorderColour(getResources().getColor(R.color.speed_reading_outline));
                leftThumb.setBackgroundColor(getResources().getColor(R.color.speed_reading_outline));
                rightThumb.setBackgroundColor(getResources().getColor(R.color.speed_reading_outline));
            }
        }
        // resetQuestionCountdown only acts during questions, so intro cards have no time limit.
        resetQuestionCountdown();
        updateQuestionUi();
    }

    /**
     * Maps a category's sum of three answers (each 1 to 3, so 3 to 9) onto 1 to 100: 3 gives 14, 6
     * gives 57, 8 gives 86, 9 gives 100. The clamps only matter for sums outside 3 to 9.
     */
    private int toPercent(int score) {
        int result = (int) Math.round(((double) score - 2) / 7 * 100);
        if (result < 1) {
            result = 1;
        }
        return result > 100 ? 100 : result;
    }

    /*
     * Populate questionIds with a list of question ids.
     */
    private void initQuestions() {
        // A build whose SELF_QUESTION_0_A string is the literal "EMPTY" falls back to the version
        // 1 set.
        if (!getString(R.string.SELF_QUESTION_0_A).equals("EMPTY")) {
            addQuestionsForMode();
        } else {
            addSelfQuestions();
        }
    }

    /**
     * The same 24 statements serve both self and other modes here; updateQuestionUi supplies the
     * subject through a separate intro string. The order is categories 0 to 7 for round A, then B,
     * then C, which showResults and the auto-fill in advanceQuestion rely on.
     */
    private void addSelfQuestions() {
        questionVersion = 1;
        questionIds.add(R.string.QUESTION_0_A);
        questionIds.add(R.string.QUESTION_1_A);
        questionIds.add(R.string.QUESTION_2_A);
        questionIds.add(R.string.QUESTION_3_A);
        questionIds.add(R.string.QUESTION_4_A);
        questionIds.add(R.string.QUESTION_5_A);
        questionIds.add(R.string.QUESTION_6_A);
        questionIds.add(R.string.QUESTION_7_A);
        questionIds.add(R.string.QUESTION_0_B);
        questionIds.add(R.string.QUESTION_1_B);
        questionIds.add(R.string.QUESTION_2_B);
        questionIds.add(R.string.QUESTION_3_B);
        questionIds.add(R.string.QUESTION_4_B);
        questionIds.add(R.string.QUESTION_5_B);
        questionIds.add(R.string.QUESTION_6_B_V2);
        questionIds.add(R.string.QUESTION_7_B);
        questionIds.add(R.string.QUESTION_0_C);
        questionIds.add(R.string.QUESTION_1_C);
        questionIds.add(R.string.QUESTION_2_C_V2);
        questionIds.add(R.string.QUESTION_3_C);
        questionIds.add(R.string.QUESTION_4_C);
        questionIds.add(R.string.QUESTION_5_C);
        questionIds.add(R.string.QUESTION_6_C);
        questionIds.add(R.string.QUESTION_7_C);
    }

    /**
     * Version 2 keeps separate other-person and self statements. In assessOther mode
     * updateQuestionUi fills any {{FIRST1}} placeholder with the learner's first name. The round
     * order matches addSelfQuestions.
     */
    private void addQuestionsForMode() {
        questionVersion = 2;
        if (assessOther) {
            questionIds.add(R.string.OTHER_QUESTION_0_A);
            questionIds.add(R.string.OTHER_QUESTION_1_A);
            questionIds.add(R.string.OTHER_QUESTION_2_A);
            questionIds.add(R.string.OTHER_QUESTION_3_A);
            questionIds.add(R.string.OTHER_QUESTION_4_A);
            questionIds.add(R.string.OTHER_QUESTION_5_A);
            questionIds.add(R.string.OTHER_QUESTION_6_A);
            questionIds.add(R.string.OTHER_QUESTION_7_A);
            questionIds.add(R.string.OTHER_QUESTION_0_B);
            questionIds.add(R.string.OTHER_QUESTION_1_B);
            questionIds.add(R.string.OTHER_QUESTION_2_B);
            questionIds.add(R.string.OTHER_QUESTION_3_B);
            questionIds.add(R.string.OTHER_QUESTION_4_B);
            questionIds.add(R.string.OTHER_QUESTION_5_B);
            questionIds.add(R.string.OTHER_QUESTION_6_B);
            questionIds.add(R.string.OTHER_QUESTION_7_B);
            questionIds.add(R.string.OTHER_QUESTION_0_C);
            questionIds.add(R.string.OTHER_QUESTION_1_C);
            questionIds.add(R.string.OTHER_QUESTION_2_C);
            questionIds.add(R.string.OTHER_QUESTION_3_C);
            questionIds.add(R.string.OTHER_QUESTION_4_C);
            questionIds.add(R.string.OTHER_QUESTION_5_C);
            questionIds.add(R.string.OTHER_QUESTION_6_C);
            questionIds.add(R.string.OTHER_QUESTION_7_C);
        } else {
            questionIds.add(R.string.SELF_QUESTION_0_A);
            questionIds.add(R.string.SELF_QUESTION_1_A);
            questionIds.add(R.string.SELF_QUESTION_2_A);
            questionIds.add(R.string.SELF_QUESTION_3_A);
            questionIds.add(R.string.SELF_QUESTION_4_A);
            questionIds.add(R.string.SELF_QUESTION_5_A);
            questionIds.add(R.string.SELF_QUESTION_6_A);
            questionIds.add(R.string.SELF_QUESTION_7_A);
            questionIds.add(R.string.SELF_QUESTION_0_B);
            questionIds.add(R.string.SELF_QUESTION_1_B);
            questionIds.add(R.string.SELF_QUESTION_2_B);
            questionIds.add(R.string.SELF_QUESTION_3_B);
            questionIds.add(R.string.SELF_QUESTION_4_B);
            questionIds.add(R.string.SELF_QUESTION_5_B);
            questionIds.add(R.string.SELF_QUESTION_6_B);
            questionIds.add(R.string.SELF_QUESTION_7_B);
            questionIds.add(R.string.SELF_QUESTION_0_C);
            questionIds.add(R.string.SELF_QUESTION_1_C);
            questionIds.add(R.string.SELF_QUESTION_2_C);
            questionIds.add(R.string.SELF_QUESTION_3_C);
            questionIds.add(R.string.SELF_QUESTION_4_C);
            questionIds.add(R.string.SELF_QUESTION_5_C);
            questionIds.add(R.string.SELF_QUESTION_6_C);
            questionIds.add(R.string.SELF_QUESTION_7_C);
        }
    }

    /**
     * Does nothing while already running. On intro cards it only hides the countdown and allows
     * taps, so no timer runs there. Otherwise it schedules a fresh Timer whose task first runs the
     * 3 s countdown, then adds each tick's real elapsed time to the clock and subtracts it from
     * the question limit.
     */
    private void startTimer() {
        stopTouchAnimation();
        if (!running) {
            // Only reached from questions; resetting lastElapsed and timerStart below means time
            // spent stopped is never added.
            if (onboardingStage > ONBOARDING_STEPS) {
                running = true;
                updatePauseMenuItem();
                countdownMillis = COUNTDOWN_TIME;
                showCountdown(TimeUnit.MILLISECONDS.toSeconds(countdownMillis));
                countdownTimer = new Timer();
                lastElapsed = 0;
                timerStart = null;
                // The task runs on the Timer's own thread, so all view work goes through
                // runOnUiThread; a 1 s delay, then a nominal 1 ms period.
                countdownTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            if (timerStart == null) {
                                timerStart = new Date();
                            }
                            if (startDate == null) {
                                startDate = new Date();
                            }
                            long currentTime = new Date().getTime();
                            long currentElapsed = currentTime - timerStart.getTime();
                            // Working from wall-clock deltas means late or merged ticks still add
                            // up to the true time.
                            long delta = currentElapsed - lastElapsed;
                            lastElapsed = currentElapsed;
                            if (countdownMillis >= 0) {
                                countdownMillis -= delta;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Integer division truncates toward zero, so a value just
                                        // below zero on the last countdown tick still shows 0,
                                        // i.e. GO.
                                        showCountdown(countdownMillis / 1000);
                                    }
                                });
                            } else {
                                // After the last answer the task keeps firing but does nothing, so
                                // the clock stays at the completion time.
                                if (!questionnaireComplete) {
                                    elapsedTime += delta;
                                    // Stops at zero; the posted updateCountdownBar then answers 2,
                                    // and the reset restores 24 s.
                                    if (questionCountdownMillis > 0) {
                                        // Under the lock that resetQuestionCountdown holds, so a
                                        // reset to 24 s is never overwritten.
                                        synchronized (SpeedReadingFragment.this) {
                                            questionCountdownMillis -= delta;
                                        }
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateCountdownBar();
                                            }
                                        });
                                    }
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateTitle();
                                        }
                                    });
                                } else {
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            // Once the fragment is detached getActivity returns null; catching
                            // here stops that exception from ending the Timer's thread.
                            e.printStackTrace();
                        }
                    }
                }, 1000, 1);
            } else {
                countdownView.setVisibility(View.GONE);
                canTap = true;
            }
        }
    }

    /**
     * Only acts once a Timer has been made. A cancelled Timer cannot be rescheduled, so startTimer
     * always creates a new one.
     */
    private void stopTimer() {
        if (countdownTimer != null) {
            running = false;
            canTap = false;
            countdownTimer.cancel();
            updatePauseMenuItem();
            refreshOptionsMenu();
        }
    }

    /**
     * Shared by the pause menu action and isValid.
     */
    private void toggleTimer() {
        if (running) {
            stopTimer();
        } else {
            startTimer();
        }
    }

    /**
     * Stages 0 to 3 show fixed intro texts with Continue, and GO on the last one. From stage 5 it
     * shows question currentQuestion on a card coloured by its category, with an intro prefix in
     * version 1. After completion it hides the card.
     */
    private void updateQuestionUi() {
        if (!questionnaireComplete) {
            switch (onboardingStage) {
                case 0:
                    supplementaryButton.setText(getString(R.string.STATIC_CONTINUE));
                    if (assessOther) {
                        questionTitle.setText(getString(R.string.STATIC_SPEED_READ_0_NEW_ASSESS_OTHER));
                    } else {
                        questionTitle.setText(getString(R.string.STATIC_SPEED_READ_0_NEW));
                    }
                    break;
                case 1:
                    supplementaryButton.setText(getString(R.string.STATIC_CONTINUE));
                    questionTitle.setText(getString(R.string.STATIC_INTRO_1_2_NEW));
                    break;
                case 2:
                    supplementaryButton.setText(getString(R.string.STATIC_CONTINUE));
                    questionTitle.setText(getString(R.string.STATIC_INTRO_1_3));
                    break;
                case 3:
                    supplementaryButton.setText(getString(R.string.STATIC_GO));
                    questionTitle.setText(getString(R.string.STATIC_INTRO_2_0));
                    break;
                default:
                    if (currentQuestion < questionIds.size()) {
                        supplementaryButton.setText(getString(R.string.SPEED_READING_UNSURE));
                        int modulo = currentQuestion % 8;
                        questionCard.setBackgroundResource(splashView.getCategoryColourRes(modulo));
                        questionTitle.setTextColor(getResources().getColor(R.color.white));
                        if (questionVersion == 1) {
                            String questionIntro;
                            if (assessOther) {
                                // Uses the first name entry of the first splash's learner.
                                questionIntro = getString(R.string.QUESTION_INTRO_OTHER).replace(
                                        "{{FIRST1}}", splashes.get(0).getLearner().getNames().get(0).getValue()
                                );
                            } else {
                                questionIntro = getString(R.string.QUESTION_INTRO_SELF);
                            }
                            questionTitle.setText(questionIntro + " " + getString(questionIds.get(currentQuestion)));
                        } else {
                            String question = getString(questionIds.get(currentQuestion));
                            if (assessOther) {
                                question = question.replace("{{FIRST1}}", splashes.get(0).getLearner().getNames().get(0).getValue());
                            }
                            questionTitle.setText(question);
                        }
                    }
                    break;
            }
        } else {
            questionContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Synchronized on the fragment, the same lock the timer thread takes to decrement, so a tick
     * cannot overwrite the reset. Only during questions does it restore 24 s, hide the unsure
     * button and clear the pressed flag.
     */
    private synchronized void resetQuestionCountdown() {
        if (onboardingStage >= ONBOARDING_STEPS && currentQuestion < questionIds.size()) {
            questionCountdownMillis = 24000L;
            supplementaryButtonContainer.setVisibility(View.GONE);
            supplementaryButtonPressed = false;
        }
    }

    /**
     * Runs on the UI thread once per tick and posts its work to the root view. The unsure button
     * appears once toSeconds gives 16 or less (16999 ms down to 1000 ms, i.e. after about 8 s).
     * Once the time is gone the question is answered 2. The pressed flag is checked when the
     * posted work runs.
     */
    private synchronized void updateCountdownBar() {
        View root = getView();
        if (root != null) {
            root.post(new Runnable() {
                @Override
                public void run() {
                    if (!supplementaryButtonPressed) {
                        long seconds = TimeUnit.MILLISECONDS.toSeconds(questionCountdownMillis);
                        try {
                            supplementaryProgress.setProgress((int) (10000L - questionCountdownMillis));
                            if (seconds > 0 && seconds <= 16) {
                                if (supplementaryButtonContainer.getVisibility() != View.VISIBLE) {
                                    supplementaryButton.setText(getString(R.string.SPEED_READING_UNSURE));
                                    supplementaryButtonContainer.setVisibility(View.VISIBLE);
                                }
                            } else if (questionCountdownMillis <= 0) {
                                advanceQuestion(2);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Marks completion, settles the splash view, scores the answers and builds the completion
     * dialog. A repeat call reuses the existing dialogs instead: the email dialog if it exists and
     * is hidden, otherwise the completion dialog.
     */
    private void showResults() {
        questionnaireComplete = true;
        splashView.setSplashFillColour(getResources().getColor(R.color.speed_reading_outline));
        splashView.animateScale(1.0f, splashView.centerX, splashView.centerY, 500L, new BounceInterpolator());
        splashView.animateRotation(0, 500L, new BounceInterpolator());
        splashView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Waits past the 500 ms scale and rotation animations before changing the morph
                // count.
                splashView.setAspectMorphCount(-1);
                splashView.invalidate();
            }
        }, 1500L);

        final SparseIntArray scores = new SparseIntArray();
        SparseIntArray colours = new SparseIntArray();
        // Aspect i sums answers i, i + 8 and i + 16, one from each round; answers 3, 3 and 2 give
        // 8, so 86.
        scores.put(0, toPercent(answers.get(0) + answers.get(8) + answers.get(16)));
        scores.put(1, toPercent(answers.get(1) + answers.get(9) + answers.get(17)));
        scores.put(2, toPercent(answers.get(2) + answers.get(10) + answers.get(18)));
        scores.put(3, toPercent(answers.get(3) + answers.get(11) + answers.get(19)));
        scores.put(4, toPercent(answers.get(4) + answers.get(12) + answers.get(20)));
        scores.put(5, toPercent(answers.get(5) + answers.get(13) + answers.get(21)));
        scores.put(6, toPercent(answers.get(6) + answers.get(14) + answers.get(22)));
        scores.put(7, toPercent(answers.get(7) + answers.get(15) + answers.get(23)));

        // Each Lookup group's first three entries are aspect indices. Their percentages are
        // treated as a point, and the colour score is 100 minus its distance from the all-100
        // corner, scaled by b = √3, the distance from the all-0 corner. So all 100 gives 100, all
        // 0 gives 0, and ceil rounds up.
        int colorScoresIndex = 0;
        for (int[] colourGroup : new int[][]{
                Lookup.firstGroup, Lookup.secondGroup, Lookup.thirdGroup, Lookup.fourthGroup
        }) {
            double groupScores[] = new double[]{
                scores.get(colourGroup[0]),
                scores.get(colourGroup[1]),
                scores.get(colourGroup[2])
            };
            double a1 = Math.pow(1.0 - groupScores[0] / 100.0, 2);
            double a2 = Math.pow(1.0 - groupScores[1] / 100.0, 2);
            double a3 = Math.pow(1.0 - groupScores[2] / 100.0, 2);
            double b = Math.pow(3, 0.5);
            double distance = Math.pow(a1 + a2 + a3, 0.5);
            colours.put(colorScoresIndex, (int) Math.ceil(100 * (1 - (distance / b))));
            colorScoresIndex++;
        }

        // Both maps are keyed by ScoreType ordinal and given to every persona of a new default
        // splash, each of which then rebuilds its scores.
        SparseArray<SparseIntArray> byType = new SparseArray<>();
        byType.put(Lookup.ScoreType.COLOUR.ordinal(), colours);
        byType.put(Lookup.ScoreType.ASPECT.ordinal(), scores);
        final Splash splash = Splash.createDefault(getActivity(), 50);
        // Carries over the learner's joined names from the first splash onto the new one.
        splash.getLearner().setNames(splashes.get(0).getLearner().joinNames());
        for (Scorecard card : splash.getPersonas()) {
            card.setScoresByType(byType);
            card.rebuildScores();
        }

        // Whole minutes and leftover seconds of question time; 125000 ms gives 2 and 5.
        long completionMinutes = TimeUnit.MILLISECONDS.toMinutes(elapsedTime);
        long completionSeconds = TimeUnit.MILLISECONDS.toSeconds(elapsedTime) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedTime));

        if (getActivity() != null) {
            if (completionDialog == null) {
                completionDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.STATIC_COMPLETION_TIME)
                                .replace("{{MINUTES}}", "" + completionMinutes)
                                .replace("{{SECONDS}}", "" + completionSeconds))
                        .setPositiveButton(R.string.STATIC_REVEAL_SPLASH, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Reveal: animates each of the eight aspects from the splash's
                                // current strengths to its new percentage over 500 ms. After 1.5 s
                                // it moves to the email step or, in practitioner mode, straight to
                                // saving.
                                splashView.showAllAspects();
                                SparseIntArray initialScores = splashCalculator.getStrengths();
                                for (int aspectIndex = 0; aspectIndex < 8; aspectIndex++) {
                                    ValueAnimator aspectAnimator = splashView.createAspectAnimator(
                                            splashView.splashes.get(0),
                                            initialScores.get(aspectIndex),
                                            scores.get(aspectIndex),
                                            false,
                                            false,
                                            aspectIndex,
                                            0,
                                            500,
                                            true
                                    );
                                    aspectAnimator.start();
                                }
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!practitionerMode) {
                                            final View root = getView();
                                            if (emailDialog == null && root != null) {
                                                FrameLayout frameLayout = new FrameLayout(root.getContext());
                                                // The cast applies to density alone, so a density of
                                                // 2.75 gives 2 * 16 = 32 px margins.
                                                int margin = (int) getResources().getDisplayMetrics().density * 16;
                                                final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                                        FrameLayout.LayoutParams.WRAP_CONTENT
                                                );
                                                params.leftMargin = margin;
                                                params.rightMargin = margin;
                                                params.topMargin = margin;
                                                params.bottomMargin = margin;
                                                final EditText editText = new EditText(root.getContext());
                                                editText.setSingleLine(true);
                                                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                                                editText.setHint(getString(R.string.STATIC_API_EMAIL));
                                                editText.setLayoutParams(params);
                                                frameLayout.addView(editText);
                                                emailDialog = new AlertDialog.Builder(getActivity())
                                                        .setTitle(getString(R.string.STATIC_LUMINA_RESEARCH))
                                                        .setMessage(getString(R.string.STATIC_SPEED_READING_RESEARCH))
                                                        .setView(frameLayout)
                                                        .setPositiveButton(R.string.STATIC_CONTINUE, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                String email = editText.getText().toString();
                                                                // An empty box means no research interest. Otherwise
                                                                // the entry is stored under PREF_RESEARCH_EMAIL and
                                                                // the survey is flagged as interested.
                                                                boolean willResearch = email.length() > 0;
                                                                if (willResearch) {
                                                                    ((BaseActivity)getActivity()).getPrefsEditor().putString("PREF_RESEARCH_EMAIL", email).commit();
                                                                }
                                                                finishSpeedReading(splash, willResearch);
                                                            }
                                                        })
                                                        .setCancelable(false)
                                                        .show();
                                            } else {
                                                // The dialog was built by an earlier reveal tap; it
                                                // is shown only if currently hidden.
                                                if (emailDialog != null && !emailDialog.isShowing()) {
                                                    emailDialog.show();
                                                }
                                            }
                                        } else {
                                            finishSpeedReading(splash, false);
                                        }
                                    }
                                }, 1500);
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                // Reached on a repeat showResults, such as the delayed one from setupSplashView.
                if (emailDialog != null && !emailDialog.isShowing()) {
                    emailDialog.show();
                } else {
                    if (!completionDialog.isShowing()) {
                        completionDialog.show();
                    }
                }
            }
        }
    }

    /**
     * Touch input comes from thumbContainer, and the base class's navigation controls are hidden.
     */
    @Override
    protected View bindViews(View view) {
        View result = super.bindViews(view);
        navigationControls.setVisibility(View.GONE);
        agreeLabel = (TextView) result.findViewById(R.id.speed_reading_agree);
        disagreeLabel = (TextView) result.findViewById(R.id.speed_reading_disagree);
        countdownView = (TextView) result.findViewById(R.id.speed_reading_countdown);
        leftThumb = (FrameLayout) result.findViewById(R.id.speed_reading_left_thumb);
        rightThumb = (FrameLayout) result.findViewById(R.id.speed_reading_right_thumb);
        thumbContainer = (FrameLayout) result.findViewById(R.id.speed_reading_thumb_container);
        thumbContainer.setOnTouchListener(createTouchListener());
        questionContainer = (RelativeLayout) result.findViewById(R.id.speed_reading_question_container);
        questionCard = (CardView) result.findViewById(R.id.speed_reading_question_card_view);
        questionTitle = (TextView) result.findViewById(R.id.speed_reading_question_card_title);
        supplementaryButtonContainer = (RelativeLayout) result.findViewById(R.id.speed_reading_supplementary_button_container);
        supplementaryButton = (Button) questionCard.findViewById(R.id.speed_reading_supplementary_button);
        // On intro cards the same button reads Continue or GO and just advances a stage. During
        // questions it first marks the press, so pending countdown work ignores the ongoing
        // question, then answers 2.
        supplementaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onboardingStage >= ONBOARDING_STEPS && currentQuestion < questionIds.size()) {
                    supplementaryButtonPressed = true;
                }
                advanceQuestion(2);
            }
        });
        supplementaryProgress = (ProgressBar) questionCard.findViewById(R.id.speed_reading_supplementary_button_progress);
        updateQuestionUi();
        return result;
    }

    /**
     * Navigation is forced off whatever the caller passes. The splash is made editable so touches
     * can set the visible aspect's value.
     */
    @Override
    protected void setupSplashView(NavigableSplashView navigableSplashView, ArrayList<Splash> splashes, boolean navigatable) {
        super.setupSplashView(navigableSplashView, splashes, false);
        navigableSplashView.setBackgroundColor(getResources().getColor(R.color.speed_reading_background));
        navigableSplashView.setSplashFillColour(getResources().getColor(R.color.speed_reading_background));
        navigableSplashView.setBorderColour(getResources().getColor(R.color.speed_reading_outline));
        navigableSplashView.setBorderWidth(0.5f);
        navigableSplashView.setEditable(true);
        navigableSplashView.setScoreEasing(true);
        navigableSplashView.setEditWithTooltip(false);
        navigableSplashView.setForceDiagonalAspectOnEdge(true);
        navigableSplashView.setAnimateBackgroundColour(false);

        // When recreated after completion, the results and their dialogs are shown again 1.5 s
        // later, without holding up the UI thread.
        if (questionnaireComplete) {
            // Posting keeps the results, with their animations and dialogs, from running before
            // the view is set up.
            navigableSplashView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showResults();
                }
            }, 1500);
        }
    }

    /**
     * Confirms before leaving: pauses the timer, shows a quit dialog and returns true. OK sets
     * quitting and calls onBackPressed again, and this method then returns false at once. Cancel
     * leaves the timer paused until it is resumed from the menu or by a touch.
     */
    @Override
    public boolean isValid() {
        if (quitting) {
            return false;
        }
        if (running) {
            toggleTimer();
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.STATIC_QUIT) + "?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                quitting = true;
                exitImmersiveMode();
                ((MainActivity) getActivity()).resetNavigation();
                // Release the alert and call
                // onBackPressed again, this
                // time with the quitting
                // flag set
                getActivity().onBackPressed();
            }
        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
    }

    /**
     * Sets up empty lists and zeroed counters; onCreate may replace answers and the two parallel
     * lists from saved state, then fills questionIds.
     */
    @Override
    protected void initialize() {
        super.initialize();
        menuResId = R.menu.splash_speed_reading;
        elapsedTime = 0;
        currentQuestion = 0;
        answers = new ArrayList<>();
        answerTimes = new ArrayList<>();
        answersAutomatic = new ArrayList<>();
        questionIds = new ArrayList<>();
    }

    /**
     * While stopped, any touch starts the timer. On intro cards that allows taps, while during
     * questions it starts the countdown and disables taps, so that touch itself goes unhandled. A
     * handled touch sets the visible aspect to the finger's position, tilts and fades the card,
     * and judges agree or disagree from how far the finger moved.
     */
    @Override
    protected View.OnTouchListener createTouchListener() {
        super.createTouchListener();
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (!running) {
                    /** Important, start timer **/
                    startTimer();
                }
                if (canTap && !questionnaireComplete) {
                    // Touches are ignored while the splash is scaling, animating or morphing, so a
                    // release cannot record an answer mid-transition.
                    if (!splashView.isScaling() && !splashView.isAnimating() && splashView.getAspectMorphAnimationCount() == 0) {
                        // Any handled touch restarts the 24 s limit, so a question being dragged
                        // cannot time out.
                        resetQuestionCountdown();
                        // Finger x as a percent of splash width; x = 750 on a width of 1000 gives
                        // 75.
                        int touch = (int) ((event.getX() / splashView.splashWidth) * 100.0);
                        splashView.setAspectValue(splashView.splashes.get(0), splashView.getVisibleAspect(), touch, true, false);
                        if (restingX == null) {
                            restingX = questionContainer.getX();
                        }
                        if (dragStartX != null) {
                            // The card follows half of the finger's movement since the previous
                            // event.
                            questionContainer.setX(questionContainer.getX() +((event.getX() - dragStartX)/2));
                            float magnitude;
                            // Tilt and fade grow toward either edge: touch 75 gives magnitude 0.5,
                            // so 5.5 degrees and alpha 0.75, while touch 50 gives none.
                            if (touch > 50) {
                                magnitude = (touch - 50) / 50f;
                                questionContainer.setRotation(11 * magnitude);
                            } else {
                                magnitude = 1.0f - (touch / 50f);
                                questionContainer.setRotation(-11 * magnitude);
                            }
                            questionContainer.setAlpha(1.0f - (magnitude / 2));
                        }
                        dragStartX = event.getX();

                        if (touchDownX == null) {
                            touchDownX = event.getX();
                        }

                        float relativeTouch = event.getX() - touchDownX;
                        // Score relative to the touch-down point, starting at 50. With a width of
                        // 1000, touch-down at 300 and the finger now at 500: (200 + 500) / 1000
                        // gives 70, so agree. A move of more than 5% of the width in either
                        // direction leaves the dead zone, wherever the drag began.
                        int currentScore = (int) (((relativeTouch + (float) (splashView.splashWidth / 2.0)) / splashView.splashWidth) * 100.0);

                        // A finger over either thumb forces the extreme score, whatever the drag
                        // distance.
                        if (event.getX() >= splashView.splashWidth - rightThumb.getWidth()) {
                            currentScore = 100;
                        } else if (event.getX() <= leftThumb.getWidth()) {
                            currentScore = 0;
                        }

                        if (!splashView.isAnimating() && onboardingStage > ONBOARDING_STEPS) {
                            int modulo = currentQuestion % 8;
                            // 45 to 55 is the dead zone: outline only and no label. Outside it the
                            // splash fills with the category colour and shows agree or disagree.
                            if (currentScore <= 55 && currentScore >= 45) {
                                splashView.setSplashFillColour(getResources().getColor(R.color.speed_reading_background));
                                splashView.setBorderColour(splashView.getCategoryColour(modulo));
                                agreeLabel.setVisibility(View.INVISIBLE);
                                disagreeLabel.setVisibility(View.INVISIBLE);
                            } else {
                                splashView.setSplashFillColour(splashView.getCategoryColour(modulo));
                                splashView.setBorderColour(getResources().getColor(R.color.speed_reading_background));
                                if (currentScore > 55) {
                                    agreeLabel.setVisibility(View.VISIBLE);
                                    disagreeLabel.setVisibility(View.INVISIBLE);
                                } else if (currentScore < 45){
                                    disagreeLabel.setVisibility(View.VISIBLE);
                                    agreeLabel.setVisibility(View.INVISIBLE);
                                }
                            }
                        } else if (!splashView.isAnimating() && onboardingStage <= ONBOARDING_STEPS) {
                            splashView.setSplashFillColour(getResources().getColor(R.color.speed_reading_outline));
                            splashView.setBorderColour(getResources().getColor(R.color.speed_reading_outline));
                        }

                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            dragStartX = null;
                            touchDownX = null;
                            // Springs the card back to where it rested before the first drag.
                            questionContainer.animate().x(restingX);
                            questionContainer.animate().alpha(1.0f);

                            // A release outside the dead zone advances the aspect, eases it back
                            // to 50, and records 3 above 55 (agree) or 1 below 45 (disagree).
                            if (currentScore > 55 || currentScore < 45) {

                                int visibleAspect = splashView.getVisibleAspect();
                                // The visible aspect is read before advancing, so the ease back to
                                // 50 acts on the aspect just answered.
                                splashView.advanceAspect(500L);
                                SparseIntArray scores = splashCalculator.getStrengths();
                                // With no strengths the answer is not recorded; the release only
                                // resets the card.
                                if (scores != null) {
                                    int previousScore = scores.get(visibleAspect);
                                    ValueAnimator animator = splashView.createAspectAnimator(
                                            splashView.splashes.get(0),
                                            previousScore,
                                            50,
                                            false,
                                            false,
                                            visibleAspect,
                                            0,
                                            250L,
                                            false
                                    );
                                    animator.start();
                                    agreeLabel.setVisibility(View.INVISIBLE);
                                    disagreeLabel.setVisibility(View.INVISIBLE);
                                    // Above 55 records 3, below 45 records 1.
                                    advanceQuestion((currentScore > 55) ? 3 : 1);
                                }
                            }
                        }
                    }
                    // We handled the event.
                    return true;
                }
                return false;
            }
        };
    }

    @Override
    protected void animateProgress() {
        // Progress is not animated during speed reading.
    }

    /**
     * Called on every tick from the timer; does nothing when detached or when no splashes are set.
     */
    @Override
    protected void updateTitle() {
        MainActivity ma = (MainActivity) getActivity();
        if (ma != null && splashes != null) {
            ma.setTitle(formatTime(elapsedTime) + " " + splashes.get(0).getLearner().joinNames());
        }
    }

    /**
     * Shows Pause while running and Resume once paused after the intro. It is blank on intro
     * cards, where onOptionsItemSelected ignores the action.
     */
    protected void updatePauseMenuItem() {
        // The menu is the toolbar's, which the next screen may already have refilled.
        MenuItem pauseAction = menu == null ? null : menu.findItem(R.id.action_pause);
        if (pauseAction != null) {
            String displayValue = "";
            if (running) {
                displayValue = getString(R.string.ACTION_PAUSE);
            } else if (onboardingStage > ONBOARDING_STEPS) {
                displayValue = getString(R.string.ACTION_RESUME);
            }
            pauseAction.setTitle(displayValue);
        }
    }


    /**
     * From saved state it restores answers, their times and flags, the position and the stage;
     * otherwise it reads only the three arguments. questionIds is never saved, and initQuestions
     * rebuilds it each time from assessOther and the strings. running and countdownMillis are not
     * saved, so resuming always starts with a fresh countdown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            elapsedTime = savedInstanceState.getLong("elapsedTime", 0L);
            questionCountdownMillis = savedInstanceState.getLong("questionCountdownTime", 0L);
            practitionerName = savedInstanceState.getString("practitionerName");
            practitionerMode = savedInstanceState.getBoolean("practitionerMode", false);
            assessOther = savedInstanceState.getBoolean("assessOther", false);
            onboardingStage = savedInstanceState.getInt("onboardingStage");
            currentQuestion = savedInstanceState.getInt("currentQuestion");
            questionnaireComplete = savedInstanceState.getBoolean("questionnaireComplete", false);
            answers = savedInstanceState.getIntegerArrayList("answers");
            if (savedInstanceState.containsKey("speedReadingStartDate")) {
                startDate = new Date(savedInstanceState.getLong("speedReadingStartDate"));
            }
            questionVersion = savedInstanceState.getInt("questionVersion");

            // ArrayUtils.toObject returns null for a null array, so a missing key keeps the
            // current list.
            Long[] answerTimesObj = ArrayUtils.toObject(savedInstanceState.getLongArray("answerTimes"));
            if (answerTimesObj != null) {
                answerTimes = new ArrayList<>(Arrays.asList(answerTimesObj));
            }
            Boolean[] answersAutomaticObj = ArrayUtils.toObject(savedInstanceState.getBooleanArray("answersAutomatic"));
            if (answersAutomaticObj != null) {
                answersAutomatic = new ArrayList<>(Arrays.asList(answersAutomaticObj));
            }
        } else if (getArguments() != null) {
            practitionerName = getArguments().getString("practitionerName");
            practitionerMode = getArguments().getBoolean("practitionerMode", false);
            assessOther = getArguments().getBoolean("assessOther", false);
        }
        // Also sets questionVersion, overriding the restored value with the one matching the
        // rebuilt list.
        initQuestions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_splash_navigator_speed_reading, container, false);
        return bindViews(result);
    }

    /**
     * Detaches the touch and click listeners and dismisses both dialogs before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (thumbContainer != null) {
            thumbContainer.setOnTouchListener(null);
        }
        if (supplementaryButtonContainer != null) {
            supplementaryButtonContainer.setOnClickListener(null);
        }
        if (completionDialog != null) {
            completionDialog.dismiss();
        }
        if (emailDialog != null) {
            emailDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pausing is only offered once questions have started.
        if (item.getItemId() == R.id.action_pause && onboardingStage > ONBOARDING_STEPS) {
            toggleTimer();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stops the clock and hides a showing dialog, remembering it for onResume; if both were
     * showing, the email dialog is the one remembered.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
        // A dialog hidden here is shown again on resume.
        if (completionDialog != null && completionDialog.isShowing()) {
            completionDialog.hide();
            hiddenDialog = completionDialog;
        }
        if (emailDialog != null && emailDialog.isShowing()) {
            emailDialog.hide();
            hiddenDialog = emailDialog;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            ((MainActivity) activity).setNavigationVisible(true);
            // Returns the visible aspect to the neutral 50, dropping any half-finished drag.
            splashView.setAspectValue(splashView.splashes.get(0), selectedAspect, 50, true, true);
            // Each resume before the last answer restarts the timer, so the 3 s countdown shows
            // again before questions continue. The visible aspect is reset to 50.
            if (!questionnaireComplete) {
                // Before the last answer this always restarts the timer, so the 3 s countdown
                // shows again before questions continue.
                startTimer();
            }
            if (hiddenDialog != null) {
                hiddenDialog.show();
                hiddenDialog = null;
            }
        }
    }

    /**
     * Saves everything onCreate reads back. answerTimes and answersAutomatic go in as primitive
     * arrays, the Bundle types available for them. The start date is written only when set, since
     * onCreate uses the key's presence to know.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putLong("elapsedTime", elapsedTime);
        savedInstanceState.putLong("questionCountdownTime", questionCountdownMillis);
        if (practitionerName != null) {
            savedInstanceState.putString("practitionerName", practitionerName);
        }
        savedInstanceState.putBoolean("practitionerMode", practitionerMode);
        savedInstanceState.putBoolean("assessOther", assessOther);
        savedInstanceState.putInt("onboardingStage", onboardingStage);
        savedInstanceState.putInt("currentQuestion", currentQuestion);
        savedInstanceState.putBoolean("questionnaireComplete", questionnaireComplete);
        if (answers != null) {
            savedInstanceState.putIntegerArrayList("answers", answers);
        }
        if (startDate != null) {
            savedInstanceState.putLong("speedReadingStartDate", startDate.getTime());
        }
        savedInstanceState.putInt("questionVersion", questionVersion);
        if (answerTimes != null) {
            Long[] answerTimesObj = new Long[answerTimes.size()];
            answerTimes.toArray(answerTimesObj);
            savedInstanceState.putLongArray("answerTimes", ArrayUtils.toPrimitive(answerTimesObj));
        }
        if (answersAutomatic != null) {
            Boolean[] answersAutomaticObj = new Boolean[answersAutomatic.size()];
            answersAutomatic.toArray(answersAutomaticObj);
            savedInstanceState.putBooleanArray("answersAutomatic", ArrayUtils.toPrimitive(answersAutomaticObj));
        }
    }
}
