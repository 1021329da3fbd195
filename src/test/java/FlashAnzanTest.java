/*
 * Runs FlashAnzan as a JavaFX application under TestFX, launching a fresh instance for each test,
 * and drives it like a user with clicks and key presses. The tests cover the settings form, the
 * help dialog, and the play, answer and result screens. The static settings on FlashAnzan are
 * reset before each launch. During a round, a listener on the stage's scene records the number
 * shown on each FlowPane scene. The tests then check those numbers against the instance's answer
 * field and the result screen's text.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.beans.value.ChangeListener;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.FlowPane;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Starts the real program for each test and drives it with the robot as a user does.
 */
public class FlashAnzanTest extends FxRobot {
    private FlashAnzan app;

    @BeforeEach
    public void setUp() throws Exception {
        // The settings are static and outlive the application instance, so without this reset a
        // value saved in one test would carry into the next.
        FlashAnzan.digit=FlashAnzan.DIGIT_DEFAULT;
        FlashAnzan.times=FlashAnzan.TIMES_DEFAULT;
        FlashAnzan.duration=FlashAnzan.DURATION_MIN;
        // TestFX needs the primary stage registered first; setupApplication then starts FlashAnzan
        // on it and returns the instance whose fields the tests read.
        FxToolkit.registerPrimaryStage();
        app=(FlashAnzan)FxToolkit.setupApplication(FlashAnzan.class);
        // A closed dialog leaves the headless platform with no focused window.
        interact(() -> FlashAnzan.stage.requestFocus());
    }

    @AfterEach
    public void tearDown() throws Exception {
        FxToolkit.cleanupApplication(app);
    }

    private void openSettings(){
        clickOn("ツール").clickOn("設定");
    }

    private void type(TextField field,String text){
        // End puts the caret after the text, so backspacing the field's current length empties it
        // before writing; writing an empty string leaves the field blank.
        clickOn(field).push(KeyCode.END).eraseText(field.getText().length()).write(text);
    }

    private void waitFor(String text) throws Exception {
        // Polls for a node with this text; if none appears within five seconds it throws, failing
        // the test.
        WaitForAsyncUtils.waitFor(5,TimeUnit.SECONDS,() -> lookup(text).tryQuery().isPresent());
    }

    /** Presses Space on the play screen and returns the numbers flashed until the answer screen. */
    private List<String> playRound() throws Exception {
        List<String> flashed=new ArrayList<>();
        // Added before Space is pressed so the first flashed scene is caught; each scene with a
        // FlowPane root adds the text of its first child, a Label.
        ChangeListener<Scene> recorder=(observable,oldScene,newScene) -> {
            if(newScene.getRoot() instanceof FlowPane){
                flashed.add(((Label)((FlowPane)newScene.getRoot()).getChildren().get(0)).getText());
            }
        };
        FlashAnzan.stage.sceneProperty().addListener(recorder);
        push(KeyCode.SPACE);
        waitFor("さぁ いくつ？");
        // Detached so later scene changes in the same test do not add to the list.
        FlashAnzan.stage.sceneProperty().removeListener(recorder);
        return flashed;
    }

    private void answer(String text){
        clickOn(".text-field").write(text).push(KeyCode.ENTER);
    }

    @Test
    public void settingsAreSavedAndBadValuesRevert(){
        openSettings();
        type(app.tf_digit,"5");
        type(app.tf_times,"30");
        type(app.tf_duration,"200");
        clickOn("保存");
        assertEquals(FlashAnzan.scene_home,FlashAnzan.stage.getScene());
        assertEquals(5,FlashAnzan.digit);
        // Times of 30 is not kept and falls back to TIMES_DEFAULT, while digit 5 and duration 200
        // are accepted.
        assertEquals(FlashAnzan.TIMES_DEFAULT,FlashAnzan.times);
        assertEquals(200,FlashAnzan.duration);

        openSettings();
        type(app.tf_digit,"");
        type(app.tf_times,"4.5");
        clickOn("保存");
        // After saving an empty digit and a fractional times, all three settings equal their
        // defaults, including duration, whose field was not edited.
        assertEquals(FlashAnzan.DIGIT_DEFAULT,FlashAnzan.digit);
        assertEquals(FlashAnzan.TIMES_DEFAULT,FlashAnzan.times);
        assertEquals(FlashAnzan.DURATION_DEFAULT,FlashAnzan.duration);
    }

    @Test
    public void settingsScreenShowsTheValuesInForce(){
        openSettings();
        type(app.tf_digit,"50");
        clickOn("保存");
        openSettings();
        // Reopening shows "2", the digit still in force after 50 was rejected, not the last text
        // typed.
        assertEquals("2",app.tf_digit.getText());
        type(app.tf_digit,"5");
        clickOn("キャンセル");
        assertEquals(FlashAnzan.scene_home,FlashAnzan.stage.getScene());
        // Cancel discards the typed 5, so the stored digit and the reopened form both stay at 2.
        assertEquals(FlashAnzan.DIGIT_DEFAULT,FlashAnzan.digit);
        openSettings();
        assertEquals("2",app.tf_digit.getText());
    }

    @Test
    public void helpShowsTheGuide(){
        clickOn("ヘルプ").clickOn("#help");
        assertTrue(lookup(".dialog-pane").queryAs(DialogPane.class)
                .getContentText().contains("Space"));
        clickOn("OK");
        assertEquals(FlashAnzan.scene_home,FlashAnzan.stage.getScene());
    }

    @Test
    public void playScreenStartsAndEscGoesHome(){
        clickOn("PLAY");
        assertTrue(lookup("Press Space to start").tryQuery().isPresent());
        push(KeyCode.ESCAPE);
        assertEquals(FlashAnzan.scene_home,FlashAnzan.stage.getScene());
    }

    @Test
    public void roundFlashesNumbersAndTakesTheSum() throws Exception {
        clickOn("PLAY");
        List<String> flashed=playRound();
        // The round must flash TIMES_DEFAULT numbers, each DIGIT_DEFAULT characters long, and the
        // answer field must hold their sum.
        assertEquals(FlashAnzan.TIMES_DEFAULT,flashed.size());
        long sum=0;
        for(String number:flashed){
            assertEquals(FlashAnzan.DIGIT_DEFAULT,number.length());
            sum+=Long.parseLong(number);
        }
        assertEquals(sum,app.answer);
        // The program lets Long.parseLong throw on empty text; the robot would rethrow it here.
        WaitForAsyncUtils.autoCheckException=false;
        answer("");
        WaitForAsyncUtils.clearExceptions();
        WaitForAsyncUtils.autoCheckException=true;
        // The empty entry is rejected without leaving the question, so a second answer can still
        // be typed.
        assertTrue(lookup("さぁ いくつ？").tryQuery().isPresent());
        answer(""+sum);
        assertTrue(lookup("正解！").tryQuery().isPresent());
        assertTrue(lookup("答えは"+sum+"です").tryQuery().isPresent());
    }

    @Test
    public void resultScreenSaysWrongThenReplaysOrGoesHome() throws Exception {
        clickOn("PLAY");
        playRound();
        // Adding 1 to the stored answer guarantees a wrong reply.
        answer(""+(app.answer+1));
        assertTrue(lookup("不正解！").tryQuery().isPresent());
        push(KeyCode.SPACE);
        // Space on the result screen goes straight to the play screen, where playRound's own Space
        // starts the next round.
        assertEquals(FlashAnzan.scene_play,FlashAnzan.stage.getScene());
        playRound();
        answer("0");
        push(KeyCode.ESCAPE);
        assertEquals(FlashAnzan.scene_home,FlashAnzan.stage.getScene());
    }

    @Test
    public void sumsBeyondIntRangeCanBeAnswered() throws Exception {
        // One ten-digit number can already exceed Integer.MAX_VALUE (2,147,483,647), so the sum
        // must be stored and parsed as a long.
        FlashAnzan.digit=10;
        clickOn("PLAY");
        playRound();
        answer(""+app.answer);
        assertTrue(lookup("正解！").tryQuery().isPresent());
    }

    @Test
    public void flashDrawsEveryNumberOfItsDigits(){
        // Each call to flash adds its drawn number to answer, so the difference before and after
        // recovers the number; over 300 one-digit draws, every number must lie in 1 to 9 and 9
        // must appear.
        FlashAnzan.digit=1;
        List<Long> drawn=new ArrayList<>();
        interact(() -> {
            for(int i=0;i<300;i++){
                long before=app.answer;
                app.flash(FlashAnzan.stage);
                drawn.add(app.answer-before);
            }
        });
        assertTrue(drawn.stream().allMatch(num -> num>=1&&num<=9));
        assertTrue(drawn.contains(9L));
    }
}
