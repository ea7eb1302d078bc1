/*
 * Holds one construction-diary entry as a plain mutable bean: a title, a creation time, a text and
 * a list of images, each behind final accessors. equals and hashCode compare all four fields. They
 * read the other object through the interface getters, so any BaustellenTagebuchEintrag
 * implementation can be equal to this one.
 */
package de.dalrenex.baustellen.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

/**
 * Ein Tagebucheintrag besteht aus einem Titel, einem Erstellungszeitpunkt, einem Text sowie n Bildern.
 */
public class BaustellenTagebuchEintragImpl implements BaustellenTagebuchEintrag {
    private static final long serialVersionUID = -566548300067223017L;

    private String titel;
    private Date erstellungszeitpunkt;
    private String text;

    /**
     * Starts as an empty list, so a new entry has no images rather than null. setBilderListe can
     * still store null, and equals and hashCode both handle that case.
     */
    private ArrayList<BaustellenTagebuchBild> bilderListe = new ArrayList<>();

    @Override
    public final String getTitel() {
        return titel;
    }

    @Override
    public final void setTitel(String titel) {
        this.titel = titel;
    }

    @Override
    public final Date getErstellungszeitpunkt() {
        return erstellungszeitpunkt;
    }

    @Override
    public final void setErstellungszeitpunkt(Date erstellungszeitpunkt) {
        this.erstellungszeitpunkt = erstellungszeitpunkt;
    }

    @Override
    public final String getText() {
        return text;
    }

    @Override
    public final void setText(String text) {
        this.text = text;
    }

    @Override
    public final ArrayList<BaustellenTagebuchBild> getBilderListe() {
        return bilderListe;
    }

    @Override
    public final void setBilderListe(ArrayList<BaustellenTagebuchBild> bilderListe) {
        this.bilderListe = bilderListe;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Accepts any implementation of the interface, not only this class.
        if (!(o instanceof BaustellenTagebuchEintrag)) return false;

        BaustellenTagebuchEintrag that = (BaustellenTagebuchEintrag) o;

        // The ternaries are null-safe equality checks, like the Objects.equals calls below. Two
        // lists match only when they hold equal elements in the same order.
        return !(bilderListe != null ? !bilderListe.equals(that.getBilderListe()) : that.getBilderListe() != null)
                && !(erstellungszeitpunkt != null ? !erstellungszeitpunkt.equals(that.getErstellungszeitpunkt()) : that.getErstellungszeitpunkt() != null)
                && Objects.equals(text, that.getText())
                && Objects.equals(titel, that.getTitel());

    }

    @Override
    public int hashCode() {
        // Combines the fields in the order titel, erstellungszeitpunkt, text, bilderListe with
        // multiplier 31, and a null field counts as 0. For example, an entry with every field null
        // hashes to 0.
        int result = titel != null ? titel.hashCode() : 0;
        result = 31 * result + (erstellungszeitpunkt != null ? erstellungszeitpunkt.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (bilderListe != null ? bilderListe.hashCode() : 0);
        return result;
    }
}
