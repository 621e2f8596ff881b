/*
 * Looks up stored predictions for a race. getJsonValue builds the request in dto from the race and
 * horse fields, fills two inverse maps between horse_no and uma from the mapping array, and
 * completes whichever horse identifier is missing. It also splits an optional uma_kumi combination
 * on a detected separator. validate checks the race fields and horse formats and needs a
 * combination or a horse identifier. perform reads YosoDao: for a combination it backfills rows
 * lacking an identifier, saves them and returns their predictions in the requested order, joined
 * by the same separator; otherwise it returns one row's prediction. getJsonValue must run first,
 * because the other two read dto, the maps and separator.
 */
package jp.galvevex.ar.js;

import android.content.Context;

import java.util.HashMap;
import java.util.Objects;

import jp.galvevex.ar.common.JavaScript;
import jp.galvevex.ar.dao.YosoDao;
import jp.galvevex.ar.dto.YosoDto;
import jp.galvevex.ar.util.ValidateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 予想を取得する JavaScript。<br>
 * 
 */
public class GetYoso extends JavaScript {

    /** 予想のセパレータ */
    private String separator;
    /** 馬番 → 馬番号 マッピング */
    private HashMap<String, String> umaMap;
    /** 馬番号 → 馬番 マッピング */
    private HashMap<String, String> horseMap;
    /**
     * Request built by getJsonValue and handed to YosoDao as the query.
     */
    private YosoDto dto;
    
    /**
     * Checked in this order: "-" wins over "→", and "," is the fallback even when the text
     * contains none of them, which gives a single element.
     */
    private static final String[] sYosoSeparator = {"-", "→", ","};
    
    @Override
    public void getJsonValue(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            
            dto = new YosoDto();
            // レース識別情報
            dto.raceY = getJsonString(json.getString("race_y"));
            dto.raceMd = getJsonString(json.getString("race_md"));
            dto.raceJoCd = getJsonString(json.getString("race_jo_cd"));
            dto.raceNo = getJsonString(json.getString("race_no"));
            dto.raceKai = getJsonString(json.getString("race_kai"));
            dto.raceHi = getJsonString(json.getString("race_hi"));
            // 馬識別情報（馬番または馬番号、いずれかは必須）
            dto.horseNo = getJsonString(json.getString("horse_no"));
            dto.uma = getJsonInteger(json.getString("uma"));

            // マッピング
            JSONArray list = json.getJSONArray("mapping");
            if( list != null ){
                umaMap = new HashMap<String, String>();
                horseMap = new HashMap<String, String>();
                for( int i=0 ; i<list.length() ; i++ ){
                    JSONObject obj = list.getJSONObject(i);
                    String horseNo = getJsonString(obj.getString("horse_no"));
                    String uma = getJsonInteger(obj.getString("uma"));
                    // The two maps are inverses; with a duplicate key the later entry wins.
                    umaMap.put(uma, horseNo);
                    horseMap.put(horseNo, uma);
                    // 馬番で予想を指定されている場合
                    if( dto.uma == null && Objects.equals(dto.horseNo, horseNo) ){
                        // If only horse_no was given, uma is taken from the matching entry. For
                        // example, horse_no H with entry {horse_no H, uma 4} sets uma to 4, and
                        // the next check then finds horseNo already set.
                        dto.uma = uma;
                    }
                    // 馬番号で予想を指定されている場合
                    if( dto.horseNo == null && Objects.equals(dto.uma, uma) ){
                        dto.horseNo = horseNo;
                    }
                }
            }
            
            // 馬券指定
            String umaKumi = getJsonString(json.getString("uma_kumi"));
            if( umaKumi != null ){
                if( umaKumi.contains(sYosoSeparator[0]) ){
                    separator = sYosoSeparator[0];
                }else if( umaKumi.contains(sYosoSeparator[1]) ){
                    separator = sYosoSeparator[1];
                }else{
                    separator = sYosoSeparator[2];
                }
                // split takes a regular expression, and none of the three separators has a special
                // meaning in one.
                dto.umaKumi = umaKumi.split(separator);
                
                // 馬くみ指定を馬番号に変換して、馬番号くみのマッピングを作っておく
                StringBuffer horseKumi = new StringBuffer();
                // Each part is trimmed and normalized before lookup, and a part with no mapping
                // entry appends the text null. For 3-5, with uma 3 and 5 mapped to horse_no A and
                // B, the buffer becomes A,B, and split drops the trailing empty string, giving [A,
                // B].
                for( String uma : dto.umaKumi ){
                    uma = getJsonInteger(uma.trim());
                    horseKumi.append(umaMap.get(uma));
                    horseKumi.append(",");
                }
                if( horseKumi.length() > 0 ){
                    dto.horseKumi = horseKumi.toString().split(",");
                }
            }
            
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * All six race fields must be non-blank and pass their format checks before horseNo and uma
     * are checked; dto must already have been built.
     */
    @Override
    public boolean validate() {
        // 各必須項目が指定されているかのチェック
        if( ValidateUtil.isNullOrEmptyWithTrim(dto.raceY) 
                || !ValidateUtil.isRaceY(dto.raceY) 
                || ValidateUtil.isNullOrEmptyWithTrim(dto.raceMd)
                || !ValidateUtil.isRaceMd(dto.raceMd) 
                || ValidateUtil.isNullOrEmptyWithTrim(dto.raceJoCd)
                || !ValidateUtil.isRaceJoCd(dto.raceJoCd) 
                || ValidateUtil.isNullOrEmptyWithTrim(dto.raceNo) 
                || !ValidateUtil.isRaceNo(dto.raceNo)
                || ValidateUtil.isNullOrEmptyWithTrim(dto.raceKai) 
                || !ValidateUtil.isRaceKai(dto.raceKai) 
                || ValidateUtil.isNullOrEmptyWithTrim(dto.raceHi) 
                || !ValidateUtil.isRaceHi(dto.raceHi)) {
            return false;
        }

        // パラメータの内容をチェック
        if( !ValidateUtil.isHorseNo(dto.horseNo) ){
            return false;
        }
        if( !ValidateUtil.isUma(dto.uma) ){
            return false;
        }
        // At least one of a combination, horse_no or uma is needed.
        if( dto.umaKumi == null && ValidateUtil.isNullOrEmptyWithTrim(dto.horseNo) && ValidateUtil.isNullOrEmptyWithTrim(dto.uma) ){
            return false;
        }
        
        return true;
    }

    /**
     * Any failure, including one from YosoDao, is rethrown as RuntimeException.
     */
    @Override
    public String perform(Context context, String data) {
        YosoDao dao = new YosoDao(context);
        try {
            
            if( dto.umaKumi != null ){
                // For a combination, every stored row from dao.list gets a missing uma or horse_no
                // filled from the maps and is saved if changed, and its prediction is keyed by uma
                // in yosoMap.
                HashMap<String, String> yosoMap = new HashMap<String, String>();
                StringBuffer orderYoso = new StringBuffer();
                // 馬くみ指定の場合、登録済みの予想を読み込む
                for( YosoDto yosoDto : dao.list(dto) ){
                    boolean isDirty = false;
                    if( ValidateUtil.isNullOrEmptyWithTrim(yosoDto.uma) ){
                        yosoDto.uma = horseMap.get(yosoDto.horseNo);
                        isDirty = true;
                    }
                    if( ValidateUtil.isNullOrEmptyWithTrim(yosoDto.horseNo) ){
                        yosoDto.horseNo = umaMap.get(yosoDto.uma);
                        isDirty = true;
                    }
                    if( isDirty ){
                        dao.save(yosoDto);
                    }
                    yosoMap.put(yosoDto.uma, yosoDto.yoso);
                }
                
                // DBを読み終わったので、指定の順で並び替え
                for( String uma : dto.umaKumi ){
                    // Output follows the requested order, not the database order. For 3-5, with a
                    // stored prediction 2 for uma 3 and none for 5, the result is 2-0.
                    uma = getJsonInteger(uma.trim());
                    if( orderYoso.length() != 0 ){
                        orderYoso.append(separator);
                    }
                    if( yosoMap.get(uma) == null ){
                        orderYoso.append("0");
                    }else{
                        orderYoso.append(yosoMap.get(uma));
                    }
                }
                return orderYoso.toString();
            }else{
                // 1頭分の予想
                YosoDto yosoDto = dao.getRow(dto);
                // Only a row with a non-null id is completed from the request and saved; either
                // way its yoso value is returned.
                if( yosoDto.id != null ){
                    // 馬番または馬番号がない場合は補完して保存する
                    boolean isDirty = false;
                    if( ValidateUtil.isNullOrEmptyWithTrim(yosoDto.uma) ){
                        yosoDto.uma = dto.uma; 
                        isDirty = true;
                    }
                    if( ValidateUtil.isNullOrEmptyWithTrim(yosoDto.horseNo) ){
                        yosoDto.horseNo = dto.horseNo; 
                        isDirty = true;
                    }
                    if( isDirty ){
                        dao.save(yosoDto);
                    }
                }
                return yosoDto.yoso;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
