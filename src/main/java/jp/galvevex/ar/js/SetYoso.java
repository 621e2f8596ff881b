/*
 * Reads a prediction mark for one horse in one race from the page's JSON into a YosoDto, checks
 * it, and saves it through YosoDao. getJsonValue must run first because it creates the DTO that
 * validate and perform both read. If either runs before it, the DTO is still null. perform looks
 * up the stored row matching the DTO and copies its id across before saving, and it always sets
 * the sync flag to "0".
 */
package jp.galvevex.ar.js;

import android.content.Context;

import java.util.Objects;

import jp.galvevex.ar.common.JavaScript;
import jp.galvevex.ar.dao.YosoDao;
import jp.galvevex.ar.dto.YosoDto;
import jp.galvevex.ar.exception.GalveVexJavaScriptException;
import jp.galvevex.ar.util.ValidateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 予想印の保存
 *
 */
public class SetYoso extends JavaScript {
    
    /**
     * Created again on each getJsonValue call and shared with validate and perform, so one parsed
     * payload drives both.
     */
    private YosoDto yosoDto;
    
    @Override
    public void getJsonValue(String json) {
        
        // With org.json, every key read here must be present: a missing key, including "mapping",
        // throws JSONException.
        try {
            JSONObject jsonObj = new JSONObject(json);
            yosoDto = new YosoDto();
            
            // race_y
            yosoDto.raceY = getJsonString(jsonObj.getString("race_y"));
            // race_md
            yosoDto.raceMd = getJsonString(jsonObj.getString("race_md"));
            // race_jo_cd
            yosoDto.raceJoCd = getJsonString(jsonObj.getString("race_jo_cd"));
            // race_no
            yosoDto.raceNo = getJsonString(jsonObj.getString("race_no"));
            // race_kai
            yosoDto.raceKai = getJsonString(jsonObj.getString("race_kai"));
            // race_hi
            yosoDto.raceHi = getJsonString(jsonObj.getString("race_hi"));
            // horse_no
            yosoDto.horseNo = getJsonString(jsonObj.getString("horse_no"));
            // uma
            yosoDto.uma = getJsonInteger(jsonObj.getString("uma"));
            // yoso
            yosoDto.yoso = getJsonString(jsonObj.getString("yoso"));
            
            // mapping
            JSONArray mappingArry = jsonObj.getJSONArray("mapping");
            // Each mapping entry pairs a horse_no with an uma, and these pairs fill in whichever
            // of the two the payload left null.
            if (mappingArry != null) {
                for (int i = 0; i < mappingArry.length(); i++) {
                    JSONObject mappingObj = mappingArry.getJSONObject(i);
                    String tempHorseNo = getJsonString(mappingObj.getString("horse_no"));
                    String tempUma = getJsonInteger(mappingObj.getString("uma"));
                    
                    // Only a null uma is filled, so the first matching entry wins and later
                    // entries cannot overwrite it. For example, with horseNo equal to the second
                    // entry's horse_no, uma takes the second entry's uma.
                    if (yosoDto.uma == null && Objects.equals(yosoDto.horseNo, tempHorseNo)) {
                        yosoDto.uma = tempUma;
                    }
                    // This is the reverse lookup: a null horseNo takes the horse_no of the first
                    // entry whose uma equals the DTO's uma.
                    if (yosoDto.horseNo == null && Objects.equals(yosoDto.uma, tempUma)) {
                        yosoDto.horseNo = tempHorseNo;
                    }
                }
            }
            
        } catch (JSONException e) {
            // Malformed JSON is rethrown unchecked, so the call fails rather than returning
            // normally with a half-filled DTO.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Boolean perform(Context context, String json) throws GalveVexJavaScriptException {
        
        final YosoDao dao = new YosoDao(context);
        // 現在のレコードを取得
        YosoDto current = dao.getRow(yosoDto);
        
        // 現在のIDをセット
        if (current != null) {
            // The id is copied only when a stored row was found for these keys. Without a match,
            // the DTO keeps the id it was created with.
            yosoDto.id = current.id;
        }
        
        // 同期フラグをセット
        yosoDto.syncFlg = "0";
        
        // A save count below 1 is reported to the caller as a GalveVexJavaScriptException rather
        // than returning false.
        if (dao.save(yosoDto) < 1) {
            throw new GalveVexJavaScriptException("予想印の保存に失敗しました。", "Error", null);
        }
        
        return true;
    }

    /**
     * バリデーションチェック
     */
    @Override
    public boolean validate() {
        
        // The six race key fields must be non-blank and must pass their own format checks.
        if (ValidateUtil.isNullOrEmptyWithTrim(yosoDto.raceY) || !ValidateUtil.isRaceY(yosoDto.raceY)) {
            return false;
        }
        if (ValidateUtil.isNullOrEmptyWithTrim(yosoDto.raceMd) || !ValidateUtil.isRaceMd(yosoDto.raceMd)) {
            return false;
        }
        if (ValidateUtil.isNullOrEmptyWithTrim(yosoDto.raceJoCd) || !ValidateUtil.isRaceJoCd(yosoDto.raceJoCd)) {
            return false;
        }
        if (ValidateUtil.isNullOrEmptyWithTrim(yosoDto.raceNo) || !ValidateUtil.isRaceNo(yosoDto.raceNo)) {
            return false;
        }
        if (ValidateUtil.isNullOrEmptyWithTrim(yosoDto.raceKai) || !ValidateUtil.isRaceKai(yosoDto.raceKai)) {
            return false;
        }
        if (ValidateUtil.isNullOrEmptyWithTrim(yosoDto.raceHi) || !ValidateUtil.isRaceHi(yosoDto.raceHi)) {
            return false;
        }
        // horseNo, uma and umaKumi are passed to their validators even when blank. Whether a blank
        // value passes depends on those validators.
        if (!ValidateUtil.isHorseNo(yosoDto.horseNo)) {
            return false;
        }
        if (!ValidateUtil.isUma(yosoDto.uma)) {
            return false;
        }
        if (!ValidateUtil.isUmaKumi(yosoDto.umaKumi)) {
            return false;
        }
        // Even after the mapping step, at least one of horseNo and uma must be non-blank.
        if (ValidateUtil.isNullOrEmptyWithTrim(yosoDto.horseNo) && ValidateUtil.isNullOrEmptyWithTrim(yosoDto.uma)) {
            return false;
        }
        if (!ValidateUtil.isYoso(yosoDto.yoso)) {
            return false;
        }
        
        return true;
    }
}
