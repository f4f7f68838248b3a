/*
 * Plain data holder for one merchant: a nullable Long id, a name and slug, a logo prefix, the
 * primary sector held only as a Long id, and three logo strings for sizes 25, 50 and 100. There is
 * no logic here. The three constructors give an empty instance, one with just the id, or one with
 * every field, and the setters change fields one at a time without checks.
 */
package at.torlabex.android.dao;

public class Merchant {

    private Long id;
    private String name;
    private String slug;
    private String logoPrefix;
    /**
     * Holds just the sector's id; no Sector object is loaded or kept here.
     */
    private Long primarySector;
    private String logoSize25;
    private String logoSize50;
    private String logoSize100;

    public Merchant() {
    }

    /**
     * Every field except the id stays null.
     */
    public Merchant(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow the field order; the three logo strings are all String, so swapping them
     * still compiles but stores the wrong values.
     */
    public Merchant(Long id, String name, String slug, String logoPrefix, Long primarySector, String logoSize25, String logoSize50, String logoSize100) {
        this.id = id;
        this.name = name;
        this.slug = slug;
        this.logoPrefix = logoPrefix;
        this.primarySector = primarySector;
        this.logoSize25 = logoSize25;
        this.logoSize50 = logoSize50;
        this.logoSize100 = logoSize100;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getLogoPrefix() {
        return logoPrefix;
    }

    public void setLogoPrefix(String logoPrefix) {
        this.logoPrefix = logoPrefix;
    }

    public Long getPrimarySector() {
        return primarySector;
    }

    public void setPrimarySector(Long primarySector) {
        this.primarySector = primarySector;
    }

    public String getLogoSize25() {
        return logoSize25;
    }

    public void setLogoSize25(String logoSize25) {
        this.logoSize25 = logoSize25;
    }

    public String getLogoSize50() {
        return logoSize50;
    }

    public void setLogoSize50(String logoSize50) {
        this.logoSize50 = logoSize50;
    }

    public String getLogoSize100() {
        return logoSize100;
    }

    public void setLogoSize100(String logoSize100) {
        this.logoSize100 = logoSize100;
    }

}
