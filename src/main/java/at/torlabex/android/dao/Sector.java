/*
 * Plain holder for one SECTOR row, filled by SectorDao from a cursor and read back by it when
 * binding. Its Long id stays null until an insert sets it to the new rowid.
 */
package at.torlabex.android.dao;

/**
 * Entity mapped to table SECTOR.
 */
public class Sector {

    private Long id;
    private String name;
    private String slug;

    public Sector(Long id, String name, String slug) {
        this.id = id;
        this.name = name;
        this.slug = slug;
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

}
