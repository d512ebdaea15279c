/*
 * Acts as a static registry of service implementations. Each service lives in a public static
 * field, and a matching instance setter writes that static field through the class name, so
 * calling the setters on any one instance makes the services reachable everywhere by class name;
 * ColumnUtil, for example, reads IsoneBaseEngine.columnService. Because the fields are static, all
 * instances share them and the last setter call wins. Every field stays null until its setter
 * runs, so the setters must be called before any code reads the fields.
 */
package net.taltevan.isone.base;

import net.taltevan.isone.base.column.IColumnService;
import net.taltevan.isone.base.columntype.IColumnTypeService;
import net.taltevan.isone.base.dynaattr.IDynaAttrGroupService;
import net.taltevan.isone.base.dynaattr.IDynaAttrService;
import net.taltevan.isone.base.dynaattr.IDynaAttrTemplateService;
import net.taltevan.isone.base.dynaattr.IStandardValueService;
import net.taltevan.isone.base.module.IModuleService;
import net.taltevan.isone.modules.filemanagement.IExportFileService;
import net.taltevan.isone.modules.filemanagement.IFileColumnService;
import net.taltevan.isone.modules.filemanagement.IFileService;
import net.taltevan.isone.modules.filemanagement.IRelatedFileService;
import net.taltevan.isone.modules.invoice.IInvoiceService;
import net.taltevan.isone.modules.versionobject.IDirectVersionService;
import net.taltevan.isone.session.ISessionService;

public class IsoneBaseEngine {
	/**
	 * ColumnUtil reads this field for every column lookup, child listing and path query, so it
	 * must be set before any ColumnUtil method runs.
	 */
	public static IColumnService columnService;

	public static IColumnTypeService columnTypeService;

	public static IModuleService moduleService;

	public static IDynaAttrGroupService dynaAttrGroupService;

	public static IDynaAttrService dynaAttrService;

	public static IStandardValueService standardValueService;

	public static IDynaAttrTemplateService attrTemplateService;

	public static IFileService fileService;

    public static IFileColumnService fileColumnService;

    public static IRelatedFileService prelatedFileService;

    public static IExportFileService exportFileService;

    public static ISessionService sessionService;


    /**
     * Instance getter that returns the shared static field. invoiceService is the only field with
     * a getter; callers read the others directly.
     */
    public IInvoiceService getInvoiceService() {
        return invoiceService;
    }

    /**
     * Like every setter here, this writes the static field, so calling it on any instance replaces
     * the service for all callers.
     */
    public void setInvoiceService(IInvoiceService invoiceService) {
        IsoneBaseEngine.invoiceService = invoiceService;
    }

    public static IInvoiceService invoiceService;


	public void setFileService(IFileService fileService) {
		IsoneBaseEngine.fileService = fileService;
	}

    public void setFileColumnService(IFileColumnService fileColumnService) {
        IsoneBaseEngine.fileColumnService = fileColumnService;
    }

    public void setPrelatedFileService(IRelatedFileService prelatedFileService) {
        IsoneBaseEngine.prelatedFileService = prelatedFileService;
    }

	public void setAttrTemplateService(IDynaAttrTemplateService attrTemplateService) {
		IsoneBaseEngine.attrTemplateService = attrTemplateService;
	}

	public void setStandardValueService(IStandardValueService standardValueService) {
		IsoneBaseEngine.standardValueService = standardValueService;
	}

	public void setDynaAttrService(IDynaAttrService dynaAttrService) {
		IsoneBaseEngine.dynaAttrService = dynaAttrService;
	}

	public void setColumnService(IColumnService columnService) {
		IsoneBaseEngine.columnService = columnService;
	}

	public void setColumnTypeService(IColumnTypeService columnTypeService) {
		IsoneBaseEngine.columnTypeService = columnTypeService;
	}

	public void setModuleService(IModuleService moduleService) {
		IsoneBaseEngine.moduleService = moduleService;
	}
	public void setDynaAttrGroupService(IDynaAttrGroupService dynaAttrGroupService) {
		IsoneBaseEngine.dynaAttrGroupService = dynaAttrGroupService;
	}

    public void setSessionService(ISessionService sessionService) {
        IsoneBaseEngine.sessionService = sessionService;
    }

    public void setExportFileService(IExportFileService exportFileService) {
        IsoneBaseEngine.exportFileService = exportFileService;
    }


    /**
     * Declared next to its setter rather than with the other fields, but filled the same way: an
     * instance setter writes the static field.
     */
    public static IDirectVersionService directVersionService;
    public void setDirectVersionService(IDirectVersionService directVersionService) {
        IsoneBaseEngine.directVersionService = directVersionService;
    }
}
