/*
 * Maps brand names, and brand codes within a column, to brand ids, with lookup, save and reset for
 * each mapping.
 */
package net.taltevan.isone.modules.brand;

public interface ICode2BrandService {

    public String getBrandIdByBrandName(final String brandName) throws Exception;
    public void saveBrandName2BrandId(final String brandName, final String brandId) throws Exception;
    public void resetBrandName2BrandId(final String brandName, final String brandId) throws Exception;

    /**
     * Takes the code before the column id, the reverse order of the save and reset methods below.
     */
    public String getBrandIdByBrandCode(final String brandCode,final String columnId) throws Exception;
    public void saveBrandCode2BrandId(final String columnId,final String brandCode, final String brandId) throws Exception;
    public void resetBrandCode2BrandId(final String columnId,final String brandCode, final String brandId) throws Exception;

}
