/*
 * Gson model for card bank lookup data. Each field is bound by @SerializedName to a snake_case
 * JSON key, is filled only by Gson through reflection since there are no setters, and is read
 * through a plain getter. toString renders every field.
 */
package sr.pago.sdk.model.responses.srpago;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CardBank {
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("card_bin")
    @Expose
    private int cardBin;
    @SerializedName("card_type")
    @Expose
    private String cardType;
    @SerializedName("card_brand")
    @Expose
    private String cardBrand;
    @SerializedName("card_category")
    @Expose
    private String cardCategory;
    @SerializedName("bank_name")
    @Expose
    private String bankName;
    @SerializedName("bank_abm_code")
    @Expose
    private String bankAbmCode;
    @SerializedName("background_color")
    @Expose
    private String backgroundColor;
    @SerializedName("activation_mode_id")
    @Expose
    private int activationModeId;
    @SerializedName("activation_mode")
    @Expose
    private String activationMode;
    @SerializedName("image_url")
    @Expose
    private String imageUrl;
    @SerializedName("card_image_url")
    @Expose
    private String cardImageUrl;

    public String getType() {
        return type;
    }

    public int getCardBin() {
        return cardBin;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    public String getCardCategory() {
        return cardCategory;
    }

    public String getBankName() {
        return bankName;
    }

    public String getBankAbmCode() {
        return bankAbmCode;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public int getActivationModeId() {
        return activationModeId;
    }

    public String getActivationMode() {
        return activationMode;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCardImageUrl() {
        return cardImageUrl;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and the two int fields are not, so a missing
        // string prints as 'null' and a missing number as 0.
        return "{" +
                "type='" + type + '\'' +
                ", cardBin=" + cardBin +
                ", cardType='" + cardType + '\'' +
                ", cardBrand='" + cardBrand + '\'' +
                ", cardCategory='" + cardCategory + '\'' +
                ", bankName='" + bankName + '\'' +
                ", bankAbmCode='" + bankAbmCode + '\'' +
                ", backgroundColor='" + backgroundColor + '\'' +
                ", activationModeId=" + activationModeId +
                ", activationMode='" + activationMode + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", cardImageUrl='" + cardImageUrl + '\'' +
                '}';
    }
}
