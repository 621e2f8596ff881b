/*
 * Lists planned bets stored through PurchaseDao and lets the user tick several of them and turn
 * them into one QR code. onResume and a successful return from QrCodeActivity both reload the list
 * from the database. The reload keeps listItems and the adapter rows in the same order, so a
 * checked row position indexes straight into listItems. showQrCode gathers the checked items and
 * checks the QRCodeMaker card limit. It then renders and serializes the QR image and passes the
 * bytes, timestamp, amount and item ids to QrCodeActivity.
 */
package jp.galvevex.ar.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.google.zxing.WriterException;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import analytics.ScreenViewTracker;
import jp.galvevex.ar.R;
import jp.galvevex.ar.common.GalveVexActivity;
import jp.galvevex.ar.dao.PurchaseDao;
import jp.galvevex.ar.dto.PurchaseDto;
import jp.galvevex.ar.util.DateUtil;
import jp.galvevex.ar.util.LogUtil;
import jp.galvevex.ar.util.QRCodeMaker;
import jp.galvevex.ar.util.RaceOddsUtil;

/**
 * 購入予定一覧画面.
 * 購入予定に追加した買い目を一覧表示し、選択した買い目から投票用QRを作成する.
 */
public class PurchasePlanActivity extends GalveVexActivity {

    /** 投票用QRのヘッダに埋め込むセンターコード. */
    private static final int QR_CENTER_CODE = 1;
    /** 投票用QR画像の幅・高さ. */
    private static final int QR_IMAGE_SIZE = 600;
    /** 投票用QR画面の要求コード. */
    private static final int SHOW_QR_CODE = 1;

    /**
     * Uses the default locale for digit grouping of yen amounts.
     */
    private final NumberFormat numberFormat = NumberFormat.getNumberInstance();
    private ListView listView;
    /**
     * Replaced as a whole by loadList; row position i in the list view corresponds to element i
     * here.
     */
    private List<PurchaseDto> listItems = new ArrayList<PurchaseDto>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_plan);

        listView = (ListView) findViewById(R.id.purchasePlanList);
        ((Button) findViewById(R.id.btnPurchasePlanReturn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((Button) findViewById(R.id.btnCreateQrCode)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQrCode();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made on other screens appear when the user comes
        // back.
        loadList();
        ScreenViewTracker.track("screen_name", "購入予定", FirebaseAnalytics.getInstance(this), "screen_view");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 収支に追加した買い目は購入予定から削除されている
        if (requestCode == SHOW_QR_CODE && resultCode == RESULT_OK) {
            loadList();
        }
    }

    /**
     * 購入予定を読み込み一覧に表示する
     */
    private void loadList() {
        // The per-combination amount is shown as money * 100, and the total also multiplies by
        // childCount. Example: money 3 and childCount 4 give the label "4点 300円" and add 1200 to
        // the total.
        listItems = new PurchaseDao(this).getAll();
        List<String> labels = new ArrayList<String>();
        int total = 0;
        for (PurchaseDto dto : listItems) {
            labels.add(RaceOddsUtil.createRaceString(dto) + "\n" + dto.kaime1 + " " + dto.kaime2
                    + "  " + dto.childCount + "点 " + numberFormat.format(dto.money * 100) + "円");
            total += dto.money * 100 * dto.childCount;
        }
        // simple_list_item_multiple_choice gives each row a checkbox; labels are added in the same
        // order as listItems.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        ((TextView) findViewById(R.id.purchasePlanTotal)).setText(
                listItems.size() + "件 合計金額 " + numberFormat.format(total) + "円");
    }

    /**
     * 選択された買い目を取得する
     */
    private ArrayList<PurchaseDto> getSelectedItems() {
        ArrayList<PurchaseDto> selected = new ArrayList<PurchaseDto>();
        // Positions missing from the sparse array read as false, so unticked rows are skipped.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < listItems.size(); i++) {
            if (checked.get(i)) {
                selected.add(listItems.get(i));
            }
        }
        return selected;
    }

    private void showAlert(String message) {
        new AlertDialog.Builder(this)
                .setTitle("購入予定")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * 選択された買い目の投票用QRを作成し、投票用QR画面を表示する
     */
    private void showQrCode() {
        ArrayList<PurchaseDto> selected = getSelectedItems();
        if (selected.isEmpty()) {
            showAlert("買い目を選択してください");
            return;
        }
        QRCodeMaker maker = new QRCodeMaker();
        // The whole selection must fit into one QR. If it would need more than MARKCARD_COUNT_MAX
        // mark cards, nothing is built and the alert states the limit.
        if (maker.markCardCount(selected) > QRCodeMaker.MARKCARD_COUNT_MAX) {
            showAlert("1つの投票用QRに入る買い目はマークカード" + QRCodeMaker.MARKCARD_COUNT_MAX + "枚分までです");
            return;
        }
        // One timestamp is used both inside the QR and for CREATED_DATE, so the displayed creation
        // time matches the encoded one.
        Date now = new Date();
        byte[] qrBytes;
        try {
            String qrCode = maker.createQRCode(selected, QR_CENTER_CODE, now);
            // The image is QR_IMAGE_SIZE pixels square and is turned into bytes so it can travel
            // as an Intent extra.
            qrBytes = maker.serializeQRcode(maker.createQRCodeImage(qrCode, QR_IMAGE_SIZE));
        } catch (WriterException e) {
            // WriterException is the only failure handled here: it is logged, and an alert is
            // shown instead of the QR screen.
            LogUtil.e("QRコードの作成に失敗しました", e);
            showAlert("投票用QRを作成できませんでした");
            return;
        }
        // Maps each position within the selection to that DTO's id, e.g. key 0 holds the id of the
        // first ticked item, so QrCodeActivity can identify the items.
        HashMap<Integer, Long> ids = new HashMap<Integer, Long>();
        for (int i = 0; i < selected.size(); i++) {
            ids.put(i, selected.get(i).id);
        }
        Intent intent = new Intent(this, QrCodeActivity.class);
        intent.putExtra("QR_BYTE", qrBytes);
        intent.putExtra("CREATED_DATE", DateUtil.formatDate(now, "yyyy/MM/dd HH:mm"));
        intent.putExtra("TOTAL_MONEY", maker.sumMoney(selected));
        intent.putExtra("SELECTED_ITEM_IDS", ids);
        // Started for result so that RESULT_OK makes onActivityResult reload the list.
        startActivityForResult(intent, SHOW_QR_CODE);
    }
}
