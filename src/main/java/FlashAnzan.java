/*
 * A JavaFX flash mental-arithmetic game that runs on one stage. start builds three reusable
 * scenes: home, play and settings. Menu, button and key handlers switch between them. Pressing
 * Space on the play scene calls play, which starts a background thread. Through Platform.runLater,
 * that thread swaps in short-lived scenes: a number, a blank screen and finally an answer prompt.
 * The numbers shown are summed into answer, and result compares the typed total with it. The
 * static digit, times and duration settings are shared by the worker thread and the settings
 * screen. isPlaying and counter track the round across both threads.
 */
import java.text.NumberFormat;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class FlashAnzan extends Application {
    public static Scene scene_home = null;
    public static Scene scene_play = null;
    public static Scene scene_setting = null;
    /**
     * Set in start and used by every scene switch, including those posted from the worker thread
     * in play.
     */
    public static Stage stage;
    /**
     * Defaults and inclusive bounds for the three settings, used by the settings screen's guide
     * labels and by the range check on save.
     */
    public static final int DIGIT_DEFAULT=2;
    public static final int TIMES_DEFAULT=3;
    public static final int DURATION_DEFAULT=1000;
    public static final int DIGIT_MAX=12;
    public static final int TIMES_MAX=20;
    public static final int DURATION_MAX=5000;
    public static final int DIGIT_MIN=1;
    public static final int TIMES_MIN=1;
    public static final int DURATION_MIN=10;
    /**
     * Live settings. The worker thread reads duration and times on every pass, and flash reads
     * digit for each number.
     */
    public static int duration=DURATION_DEFAULT;
    public static int times=TIMES_DEFAULT;
    public static int digit=DIGIT_DEFAULT;
    /**
     * True from play until the final runLater in play has shown the answer prompt. While it is
     * true, Space on the play scene does not start a second worker thread.
     */
    private static boolean isPlaying=false;
    /**
     * Number of values flashed so far in the current round. It is zero only before the first one,
     * which is what triggers the initial pause.
     */
    public int counter=0;
    /**
     * Running sum of the flashed numbers. result reads it and resets it to zero.
     */
    public long answer=0;
    /**
     * Created in initSettingScene. The save handler reads them, and setSettingScene refills them,
     * so initSettingScene must run before either.
     */
    public TextField tf_digit;
    public TextField tf_times;
    public TextField tf_duration;
    @Override
    public void start(Stage stage) throws Exception {
        stage.setResizable(false);
        stage.setTitle("フラッシュ暗算");
        stage.setHeight(600);
        stage.setWidth(970);
        // Stored before the scenes are built, because the handlers those scenes install switch
        // scenes on this stage.
        this.stage=stage;
        initHomeScene(stage);
        initPlayScene(stage);
        initSettingScene(stage);
        stage.setScene(scene_home);
        stage.show();
    }
    public void initHomeScene(Stage stage){
        Label label_title=new Label("フラッシュ暗算");
        label_title.setFont(new Font("",84));
        label_title.setTextFill(Color.YELLOW);
        label_title.setAlignment(Pos.CENTER);
        label_title.setPadding(new Insets(100,0,0,0));
        MenuBar bar=new MenuBar();
        bar.setBackground(new Background(new BackgroundFill(Color.LIGHTGRAY,null,null)));
        Menu[] menu={
                new Menu("ツール"),
                new Menu("ヘルプ"),
        };
        MenuItem[] tool={
                new MenuItem("設定"),
                new SeparatorMenuItem(),
                new MenuItem("終了")
        };
        // The ids are what MyMenuEventHandler matches on, so they must stay equal to the strings
        // tested there.
        tool[0].setId("preferences");
        tool[2].setId("quit");
        MenuItem[] help={
                new MenuItem("ヘルプ")
        };
        help[0].setId("help");
        bar.getMenus().addAll(menu);
        menu[0].getItems().addAll(tool);
        menu[1].getItems().addAll(help);
        // One handler serves both menus. A MenuItem's action event travels on to its parent Menu,
        // where the event target is still the clicked item.
        MyMenuEventHandler menuEventHandler=new MyMenuEventHandler();
        menu[0].addEventHandler(ActionEvent.ANY,menuEventHandler);
        menu[1].addEventHandler(ActionEvent.ANY,menuEventHandler);
        Button button_start=new Button("PLAY");
        button_start.setPrefSize(200,30);
        button_start.setFont(new Font("",24));
        // Only a mouse click opens the play scene. No handler is set for the button's action
        // event.
        button_start.setOnMouseClicked((event) -> {
            this.setPlayScene();
        });
        HBox box=new HBox();
        box.setAlignment(Pos.CENTER);
        box.setSpacing(20);
        box.setPadding(new Insets(260,0,0,0));
        box.getChildren().add(button_start);
        StackPane pane=new StackPane();
        pane.setAlignment(Pos.TOP_CENTER);
        // The menu bar is added last, so it is the top layer of the stack above the title and
        // button row.
        pane.getChildren().addAll(label_title,box,bar);
        pane.setBackground(new Background(new BackgroundFill(Color.BLACK,null,null)));
        this.scene_home=new Scene(pane);
        }
    public void initPlayScene(Stage stage){
        Label guide1=new Label("Press Esc to back");
        guide1.setFont(new Font("",20));
        guide1.setTextFill(Color.YELLOW);
        Label guide2=new Label("Press Space to start");
        guide2.setFont(new Font("",64));
        guide2.setTextFill(Color.YELLOW);
        BorderPane pane=new BorderPane();
        pane.setTop(guide1);
        pane.setCenter(guide2);
        pane.setBackground(new Background(new BackgroundFill(Color.BLACK,null,null)));
        Scene scene=new Scene(pane);
        // scene_play is built once and reused every round, so this handler is attached only once.
        // KeyEvent.ANY delivers presses, releases and typed events, and the handler filters them.
        scene.addEventHandler(KeyEvent.ANY,new StartFlashEventHandler());
        scene_play=scene;
    }
    public void initSettingScene(Stage stage){
        Label label_digit=new Label("桁数");
        Label label_times=new Label("表示回数");
        Label label_duration=new Label("表示時間");
        Label label_guide_digit=new Label("[桁] | 初期値:"+DIGIT_DEFAULT+" (最大:"+DIGIT_MAX+" , 最小:"+DIGIT_MIN+")");
        Label label_guide_times=new Label("[回] | 初期値:"+TIMES_DEFAULT+" (最大: "+TIMES_MAX+", 最小:"+TIMES_MIN+")");
        Label label_guide_duration=new Label("[ミリ秒] | 初期値:"+DURATION_DEFAULT+" (最大:"+DURATION_MAX+" , 最小:" +DURATION_MIN +")");
        Font font=new Font("",24);
        label_digit.setFont(font);
        label_times.setFont(font);
        label_duration.setFont(font);
        label_guide_digit.setFont(font);
        label_guide_times.setFont(font);
        label_guide_duration.setFont(font);
        tf_digit=new TextField();
        tf_times=new TextField();
        tf_duration=new TextField();
        tf_digit.setFont(font);
        tf_times.setFont(font);
        tf_duration.setFont(font);
        tf_digit.setText(""+digit);
        tf_times.setText(""+times);
        tf_duration.setText(""+duration);
        tf_digit.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Rejects any text other than digits with at most one decimal point by restoring
                // the previous text. For example, typing "12a" reverts to "12". "1.5" and "" are
                // accepted here but fail Integer.parseInt when saved.
                if (!newValue.matches("\\d*(\\.\\d*)?")) {
                    tf_digit.setText(oldValue);
                }
            }
        });
        tf_times.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (!newValue.matches("\\d*(\\.\\d*)?")) {
                    tf_times.setText(oldValue);
                }
            }
        });
        tf_duration.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (!newValue.matches("\\d*(\\.\\d*)?")) {
                    tf_duration.setText(oldValue);
                }
            }
        });

        GridPane gridPane=new GridPane();
        gridPane.setPadding(new Insets(20));
        gridPane.setHgap(20);
        gridPane.setVgap(20);
        gridPane.add(label_digit,0,0);
        gridPane.add(label_times,0,1);
        gridPane.add(label_duration,0,2);
        gridPane.add(tf_digit,1,0);
        gridPane.add(tf_times,1,1);
        gridPane.add(tf_duration,1,2);
        gridPane.add(label_guide_digit,2,0);
        gridPane.add(label_guide_times,2,1);
        gridPane.add(label_guide_duration,2,2);
        Label title=new Label("基本設定");
        title.setFont(new Font("",32));
        title.setPadding(new Insets(0,0,0,20));
        Button submit=new Button("保存");
        Button cancel=new Button("キャンセル");
        submit.setFont(font);
        cancel.setFont(font);
        submit.setId("save");
        cancel.setId("cancel");
        MySettingActionEventHandler settingActionEventHandler=new MySettingActionEventHandler();
        submit.addEventHandler(ActionEvent.ANY,settingActionEventHandler);
        cancel.addEventHandler(ActionEvent.ANY,settingActionEventHandler);
        HBox hBox=new HBox();
        hBox.setAlignment(Pos.BOTTOM_CENTER);
        hBox.setSpacing(30);
        hBox.setPadding(new Insets(100,0,0,0));
        hBox.getChildren().addAll(cancel,submit);
        VBox pane=new VBox();
        pane.getChildren().addAll(title,gridPane,hBox);
        scene_setting=new Scene(pane);
    }
    public void setHomeScene(){
        stage.setScene(scene_home);
        stage.show();
    }
    public void setPlayScene(){
        stage.setScene(scene_play);
        stage.show();
    }
    /**
     * Refills the fields from the live settings, so values typed and then cancelled do not
     * reappear on the next visit.
     */
    public void setSettingScene(){
        tf_digit.setText(""+digit);
        tf_times.setText(""+times);
        tf_duration.setText(""+duration);
        stage.setScene(scene_setting);
        stage.show();
    }
    /**
     * Sets a black scene right away, then a worker thread paces the round. For times=3 and
     * duration=1000: wait 700 ms, show a number for 1000 ms, blank for 500 ms, show a number for
     * 1000 ms, blank for 500 ms, then show the last number for 1000 ms before the answer prompt.
     * That is 4700 ms in all.
     */
    public void play(){
        isPlaying=true;
        VBox black=new VBox();
        black.setBackground(new Background(new BackgroundFill(Color.BLACK,null,null)));
        Scene scene=new Scene(black);
        stage.setScene(scene);
        Thread th1=new Thread(new Runnable() {
            @Override
            public void run() {
                while (isPlaying){
                    // counter is zero only on the first pass, so the 700 ms black pause happens
                    // once per round, before the first number.
                    if(counter==0) {
                        //黒で思考させる
                        try {
                            Thread.sleep(700);
                        } catch (Exception e) {
                        }
                    }
                    // Scene changes must happen on the JavaFX application thread, so the worker
                    // posts them rather than calling flash directly.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            //数字を表示
                            try {
                                flash(stage);
                            } catch (Exception e) {
                                return;
                            }
                        }
                    });
                    try {
                        Thread.sleep(duration);
                    } catch (Exception e) {
                    }
                    // The pre-increment counts the number just shown. The blank gap is skipped
                    // after the last number, so the answer prompt follows it directly.
                    if(++counter<times) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                //数字を消す
                                try {
                                    unFlash(stage);
                                } catch (Exception e) {
                                    return;
                                }
                            }
                        });
                        try {
                            Thread.sleep(duration/2);
                        } catch (Exception e) {
                        }
                    }
                    else{
                        // isPlaying and counter are reset on the FX thread after the prompt is
                        // built. The worker has already left the loop by then.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                check(stage);
                                isPlaying=false;
                                counter=0;
                            }
                        });
                        // Needed because isPlaying only turns false once the posted task runs.
                        // Without break, the loop would test the still-true flag and run another
                        // pass.
                        break;
                    }
                }
            }
        });
        th1.start();
    }
    /**
     * Draws one number of exactly `digit` digits and adds it to the running total. For digit=2,
     * min=10 and max=99, so num falls in 10..99.
     */
    public void flash(Stage stage){
        // For digit=1, min=1 and max=9. For digit=12, min=10^11 and max=10^12-1. Math.pow gives
        // these powers of ten exactly, so the casts lose nothing.
        long min=(long)Math.pow(10,digit-1);
        long max=(long)Math.pow(10,digit)-1;
        // Truncating the double toward zero keeps num at or above min and at or below max.
        long num= (long)(Math.random()*(max-min+1)+min);          //ランダムな数
        // Even at the limits, 20 numbers below 10^12 sum to under 2×10^13, which fits in a long.
        answer+=num;
        // Formatted with the default locale's number format, so in an English locale 12345 shows
        // as "12,345".
        Label numLabel=new Label(NumberFormat.getNumberInstance().format(num));
        numLabel.setFont(new Font("",110));
        numLabel.setTextFill(Color.LIGHTBLUE);
        FlowPane pane=new FlowPane();
        pane.getChildren().add(numLabel);
        pane.setAlignment(Pos.CENTER);
        pane.setBackground(new Background(new BackgroundFill(Color.BLACK,null,null)));
        // Each number gets a new Scene, replacing the blank or previous one on the shared stage.
        stage.setScene(new Scene(pane));
    }
    public void unFlash(Stage stage){
        VBox black=new VBox();
        black.setBackground(new Background(new BackgroundFill(Color.BLACK,null,null)));
        Scene scene=new Scene(black);
        scene.setFill(Color.BLACK);
        stage.setScene(scene);
    }
    /**
     * Shows the prompt with an answer field. Pressing Enter in that field fires the ActionEvent
     * that MyActionEventHandler turns into a call to result.
     */
    public void check(Stage stage){
        Label title=new Label("さぁ いくつ？");
        title.setFont(new Font("",84));
        title.setTextFill(Color.YELLOW);
        title.setAlignment(Pos.CENTER);
        TextField tf_answer=new TextField();
        tf_answer.setPrefSize(200,120);
        tf_answer.setMaxSize(400,120);
        tf_answer.setFont(new Font("",48));
        tf_answer.addEventHandler(ActionEvent.ANY,new MyActionEventHandler());
        tf_answer.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Same filter as the settings fields: a non-matching edit is undone by restoring
                // the old text.
                if(!newValue.matches("\\d*(\\.\\d*)?")){
                    tf_answer.setText(oldValue);
                }
            }
        });
        VBox pane=new VBox();
        pane.getChildren().addAll(title,tf_answer);
        pane.setAlignment(Pos.CENTER);
        pane.setSpacing(20);
        pane.setBackground(new Background(new BackgroundFill(Color.BLACK,null,null)));
        stage.setScene(new Scene(pane));
    }
    /**
     * Compares the typed answer with the accumulated sum. `answer` is reset only after the
     * "answer is" label has been built from it.
     */
    public void result(long userAnswer){
        Label title=null;
        if(userAnswer==answer) {
            title=new Label("正解！");
        }
        else{
            title=new Label("不正解！");
        }
        Label correct=new Label("答えは"+NumberFormat.getNumberInstance().format(answer)+"です");
        Label guide1=new Label("REPLAY: Press Space");
        Label guide2=new Label("HOME: Press Esc");
        title.setFont(new Font("",84));
        title.setTextFill(Color.YELLOW);
        correct.setFont(new Font("",64));
        correct.setTextFill(Color.YELLOW);
        guide1.setPadding(new Insets(100,0,0,0));
        guide1.setFont(new Font("",32));
        guide1.setTextFill(Color.LIGHTGRAY);
        guide2.setFont(new Font("",32));
        guide2.setTextFill(Color.LIGHTGRAY);
        VBox box=new VBox();
        box.getChildren().addAll(title,correct,guide1,guide2);
        box.setAlignment(Pos.TOP_CENTER);
        box.setPadding(new Insets(50,0,0,0));
        box.setBackground(new Background(new BackgroundFill(Color.BLACK,null,null)));
        // Clearing the sum here lets the next round start from zero, since flash only ever adds to
        // it.
        answer=0;
        Scene scene=new Scene(box);
        stage.setScene(scene);
        // Attached to this new scene, so Space or Esc on the result screen chooses the next
        // screen.
        scene.addEventHandler(KeyEvent.ANY,new ResultSceneEventHandler());
        stage.show();
    }
    /**
     * Restores all three settings at once. The save handler calls it when any field fails to
     * parse.
     */
    public void resetParameter(){
        times=TIMES_DEFAULT;
        digit=DIGIT_DEFAULT;
        duration=DURATION_DEFAULT;
    }
    public static void main(String[] args) {
        launch(args);
    }
    private class MyMenuEventHandler implements EventHandler<ActionEvent>{
        @Override
        public void handle(ActionEvent event) {
           // The target is the MenuItem that fired, not the Menu the handler is attached to. Its
           // id picks the action.
           MenuItem which=(MenuItem)event.getTarget();
           if(which.getId().equals("preferences")){
               setSettingScene();
           }
            if(which.getId().equals("quit")){
               System.exit(0);
           }
            if(which.getId().equals("help")){
               Alert alert=new Alert(Alert.AlertType.INFORMATION);
               alert.setTitle("ヘルプ");
               alert.setHeaderText("遊び方");
               alert.setContentText("PLAYを押し、Spaceで開始します。\n"
                       +"表示される数字をすべて足し、その合計を入力してEnterを押してください。\n"
                       +"結果画面でSpaceを押すともう一度、Escでホームに戻ります。\n"
                       +"ツール > 設定 で桁数、表示回数、表示時間を変えられます。");
               alert.showAndWait();
           }
        }
    }
    public class StartFlashEventHandler implements EventHandler<KeyEvent>{
        @Override
        public void handle(KeyEvent event) {
            // Only presses count. Without this check, a single key would act on its press, typed
            // and release events.
            if(event.getEventType()==KeyEvent.KEY_PRESSED) {
                if (event.getCode().equals(KeyCode.SPACE)) {
                    // Guards against starting a second worker thread while a round is still in
                    // progress.
                    if (!isPlaying) {
                        play();
                    }
                }
                else if(event.getCode().equals(KeyCode.ESCAPE)){
                    setHomeScene();
                }
            }
        }
    }
    /**
     * Fires when Enter is pressed in the answer field. Long.parseLong throws on empty text or on a
     * decimal point (the filter allows one). In those cases no result screen is shown.
     */
    public class MyActionEventHandler implements EventHandler<ActionEvent>{
        @Override
        public void handle(ActionEvent event) {
            TextField tf=(TextField)event.getTarget();
            String userAnswerStr=tf.getText();
            result(Long.parseLong(userAnswerStr));
        }
    }
    public class MySettingActionEventHandler implements EventHandler<ActionEvent>{
        @Override
        public void handle(ActionEvent event) {
            Button target=(Button)event.getTarget();
            String id=target.getId();
            if(id.equals("save")){
                try {
                    // Each field is parsed in turn. An empty field, a decimal point or a number
                    // too large for int throws, and the catch then resets all three settings, not
                    // just the bad one.
                    int times=Integer.parseInt(tf_times.getText());
                    int digit=Integer.parseInt(tf_digit.getText());
                    int duration=Integer.parseInt(tf_duration.getText());
                    // Each value is checked on its own against its inclusive range, and an
                    // out-of-range value falls back to its default. For example, times=25 becomes
                    // 3, while digit=4 and duration=800 are kept.
                    times=times>=TIMES_MIN&&times<=TIMES_MAX?times:TIMES_DEFAULT;
                    digit=digit>=DIGIT_MIN&&digit<=DIGIT_MAX?digit:DIGIT_DEFAULT;
                    duration=duration>=DURATION_MIN&&duration<=DURATION_MAX?duration:DURATION_DEFAULT;
                    FlashAnzan.times=times;
                    FlashAnzan.digit=digit;
                    FlashAnzan.duration=duration;
                } catch (Exception e) {
                    resetParameter();
                }
            }
            // Both save and cancel return home. Cancel leaves the settings unchanged, and the text
            // fields are refilled from the settings in force when the screen is shown again.
            setHomeScene();
        }
    }
    public class ResultSceneEventHandler implements EventHandler<KeyEvent>{
        @Override
        public void handle(KeyEvent event) {
            if(event.getEventType()==KeyEvent.KEY_PRESSED) {
                // Space returns to the reused play scene rather than starting at once, so a second
                // Space press on that scene begins the next round.
                if (event.getCode().equals(KeyCode.SPACE)) {
                    setPlayScene();
                }
                else if(event.getCode().equals(KeyCode.ESCAPE)){
                    setHomeScene();
                }
            }
        }
    }
}
