package com.tf.cvcalc.doc.formula;

import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

import com.tf.common.debug.DebugFlags;
import com.tf.cvcalc.doc.util.FileUtil;
import com.tf.cvcalc.doc.DocUtils;
import com.tf.cvcalc.doc.ExportRange;
import com.tf.cvcalc.doc.ExternBookRef;
import com.tf.cvcalc.doc.FormattedText;
import com.tf.cvcalc.doc.SheetLoader;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.filter.ImportFilterUtil;
import com.tf.cvcalc.doc.util.FileUtil;

public class ExternalReference {

    private String bookName = null;
    private String sheetName = null;
    private String lastSheetName = null;
    private String externalPath = null;
    private int bookIndex = -1;
    protected int xtiIndex = -1;
    protected Workbook doc = null;
    private Workbook externalBook;
    private boolean debugEnabled;

    public ExternalReference(Workbook doc) {
        this.doc = doc;
    }

    private void parseReference(String refName) {

        int imxpl = refName.lastIndexOf('\\');
        int imxpl2 = refName.lastIndexOf('/');
        lastSheetName = null;

        /*
         * path 를 분리한다. 1. 마지막 \ 로 분리한다. bookName : 마지막의\ 이후의 만큼을 받아온다. path : 맨 앞부터
         * 마지막 \ 이전까지
         */

        if (imxpl > -1) {
            externalPath = refName.substring(0, imxpl);
            bookName = refName.substring(imxpl + 1);
        } else if (imxpl2 > -1) {
            externalPath = refName.substring(0, imxpl2);
            bookName = refName.substring(imxpl2 + 1);
        } else {
            externalPath = null;
            bookName = refName;
        }

        // bookName
        int openIndex = bookName.indexOf('[');
        if (openIndex > -1) {
            int closeIndex = bookName.indexOf(']');

            sheetName = SheetLoader.stripExtension(bookName.substring(closeIndex + 1));
            bookName = bookName.substring(openIndex + 1, closeIndex);
        } else {
            sheetName = SheetLoader.stripExtension(bookName);
        }

        if (DebugFlags.DEBUG) {
        }
    }

    private void printDebugInfo() {
        System.out.println("================");
        System.out.println("BookName : " + bookName);
        System.out.println("sheetName : " + sheetName);
        System.out.println("externalPath : " + externalPath);
        System.out.println("================================================================");

    }

    public FormattedText resolve(String refName) {

        parseReference(refName);

        // 1. 같은 workbook인지 확인 후 externalRef에 설정.
        if (resolveLocalSheet()) {
            return null;
        }

        if (findBookIndex(refName) > -1) {
            bookIndex = findBookIndex(refName);
            return ((ExportRange) doc.getNameTable().get(bookIndex)).getFont();
        } else {
            String bookFullPath = "";
            if (externalPath == null) {
                bookFullPath = bookName;
            } else {
                bookFullPath = externalPath + "\\" + bookName;
            }

            String confirmedFullPath = SheetLoader.findFullPath(bookFullPath);

            if (confirmedFullPath != null && confirmedFullPath.length() > 0) {
                return createReference(confirmedFullPath.substring(0,
                        confirmedFullPath.lastIndexOf('\\')), null);
            } else {
                return createReference(externalPath, null);
            }
        }

    }

    private boolean parseSheetRange(String supBookName) {

        String[] sheets = supBookName.split(":");
        if (sheets.length > 2) {
            sheetName = sheets[sheets.length - 1];
            FormattedText dummyFt = new FormattedText(supBookName, null, 1, -1);
            registerEntry(dummyFt);
            return true;
        }
        return false;
    }

    protected int resolveIndex(String refName) {

        refName = unquoteSheetPath(refName);
        parseReference(refName);
        externalBook = null;

        // 2. external ref가 sheet range인지 검사하고 range name의 index를 찾아낸다.
        if (parseSheetRange(bookName)) {
            return xtiIndex;
        }

        // 1. 같은 workbook인지 확인
        if (resolveLocalSheet()) {
            return xtiIndex;
        }

        // 3. supbook index에 있는지 검색
        if (findBookIndex(refName) > -1) {
            bookIndex = findBookIndex(refName);
            return xtiIndex;
        }

        // 6. external book이 존재하는지 검사
        String bookFullPath = "";
        if (externalPath == null) {
            bookFullPath = bookName;
        } else {
            bookFullPath = externalPath + "\\" + bookName;
        }

        // 파일 존재 유무 확인

        String confirmedFullPath = SheetLoader.findFullPath(bookFullPath);
        externalBook = SheetLoader.findSheetByName(bookFullPath);

        if (confirmedFullPath != null) {
            if (confirmedFullPath.indexOf('\\') == -1)
                registerEntry(createReference(confirmedFullPath, null));
            else
                registerEntry(createReference(confirmedFullPath.substring(0,
                        confirmedFullPath.lastIndexOf('\\')), null));
            return xtiIndex;
        } else {
            // sheet name이 존재하는지 확인하고 다시 등록하는 작업
            fixSheetName(refName);
            registerEntry(createReference(externalPath, null));
            return xtiIndex;
        }
    }

    private boolean hasExternalBook() {
        String bookFullPath = "";
        if (externalPath == null) {
            bookFullPath = bookName;
        } else {
            bookFullPath = externalPath + "\\" + bookName;
        }
        externalBook = SheetLoader.findSheetByName(bookFullPath);
        if(externalBook != null) return true;
        else return false;
    }

    private void fixSheetName(String refName) {
        String foundSheetName = sheetName;
        // net path가 존재하면 return
        if(refName.indexOf("\\\\") > -1) return;


        /*
         * 해당 external book 을 열어서 시트 이름이 있는지 체크한다. 없으면 sheet name부분에 첫번째 시트
         * 이름을 설정해 준다.
         */

        String printPath = "";
        String defaultPath = "";

        printPath = doc.getPrintSettings().getStringProperty("String Path", null);
        printPath = normalizeSeparators(printPath);

        if (printPath.indexOf('\\') == -1) {
            defaultPath = FileSystemView.getFileSystemView()
                    .getDefaultDirectory().getPath();
        } else {
            defaultPath = DocUtils.parentWindowsPath(printPath);
        }

        String bookFullPath = "";

        if (refName.indexOf('\\') == -1) {
            bookFullPath = defaultPath + '\\' + bookName;
        } else if (refName.charAt(0) == '\\') {
            bookFullPath = FileUtil.getDriveRoot(defaultPath) + externalPath + '\\' + bookName;
        } else if (refName.indexOf(":\\") != -1) {
            // windows absolute file path
            bookFullPath = externalPath + '\\' + bookName;
        } else {
            bookFullPath = defaultPath + "\\" + externalPath + '\\' + bookName;
        }

        try {
            // the supbook takes the book's sheets in their order (setRangeIndices)
            externalBook = ImportFilterUtil.importFromPath(bookFullPath);
            String[] externalSheetNames = externalBook.getSheetNames();

            boolean hasValue = false;
            for (int i = 0; i < externalSheetNames.length; i++) {
                if (externalSheetNames[i].equals(foundSheetName)) {
                    hasValue = true;
                    break;
                }
            }

            if (!hasValue) {
                // 첫번째 시트 이름으로 set
                foundSheetName = externalSheetNames[0];
                sheetName = foundSheetName;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String unquoteSheetPath(String path) {
        int a = path.indexOf('\'');

        if(a > -1) {
            int b = path.lastIndexOf('\'');
            StringBuilder sb = new StringBuilder();

            if (b - a > 1) {
                sb.append(path.substring(0, a));
                sb.append(path.substring(a+1, b));
                sb.append(path.substring(b, path.length()-1));

                if(sb.indexOf("'") > -1) {
                    for (int i=0 ; i<sb.length(); i++) {
                        if(sb.charAt(i) == '\'') {
                            if(sb.charAt(i+1) == '\'') {
                                sb.replace(i, i+2, "'");
                                i++;
                            }
                        }
                    }
                }
            } else if(b - a == 1) {
                sb.append(path.substring(0, a));
                sb.append(path.substring(b, path.length()-1));
            }  else {
                if (DebugFlags.DEBUG) {
                    System.err.println("External Link path is illegal : ' must be pair");
                }
                sb.append(path);
            }
            return sb.toString();
        }
        return path;
    }

    /**
     * Adds a new supbook entry for the given text and registers the sheet range for it.
     */
    private void registerEntry(FormattedText ft) {

        ExportRange modifyRange = new ExportRange(doc);
        modifyRange.setFont(ft);
        setRangeIndices(doc.getNameTable().add(modifyRange), sheetName);
    }

    private boolean resolveLocalSheet() {
        int zeroIndex = -1,
       oneIndex = -1;
        int sheetCount = doc.getNameTable().getCount();
        ExportRange exportRange = (ExportRange) doc.getNameTable().get(sheetCount);

        int findIndex = this.sheetName.indexOf(':');

        if (findIndex == -1) {

            int s = exportRange.indexOfName(this.sheetName);
            if (s > -1 && bookName == this.sheetName) {
                setXtiRange(sheetCount, s);
                return true;
            }
            return resolveSelfReference(bookName);

        } else {
            if (findIndex > 0) {
                lastSheetName = "" + this.sheetName;
                this.sheetName = this.sheetName.substring(0, findIndex);
                lastSheetName = lastSheetName.substring(findIndex + 1);

                zeroIndex = exportRange.indexOfName(this.sheetName);
                oneIndex = exportRange.indexOfName(lastSheetName);

                if (zeroIndex > oneIndex) {
                    // swap values
                    zeroIndex = zeroIndex + oneIndex;
                    oneIndex = zeroIndex - oneIndex;
                    zeroIndex = zeroIndex - oneIndex;

                    String tempName = "" + this.sheetName;
                    this.sheetName = lastSheetName;
                    lastSheetName = tempName;
                }

                if (zeroIndex > -1 && oneIndex > -1) {
                    setRangeIndices(sheetCount, this.sheetName);
                    return true;
                }
            }
        }

        return false;
    }

    private boolean resolveSelfReference(String externalReference) {
        int sheetCount = doc.getNameTable().getCount();

        String printPath = doc.getPrintSettings().getStringProperty(
                "String Path", null);
        printPath = FileUtil.getFileName(printPath);
       
        int findIndex = printPath.indexOf('.');
        
        if (findIndex == -1 && externalPath != null)
        	return false;

        if (printPath.equals(externalReference)
                || (findIndex > -1 && printPath.substring(0, findIndex)
                        .equals(externalReference))) {
            int newIndex = doc.getNameTable().getCount();
            ExportRange exportRange = (ExportRange) doc.getNameTable().get(newIndex);
            exportRange.setCount(doc.getSheetCount());
            exportRange.setNames(doc.getSheetNames());
            int s = exportRange.indexOfName(sheetName);
            if (s == -1)
                s = 0;
            setXtiRange(sheetCount, s);
            return true;
        }
        return false;
    }

    private void setXtiRange(int sheetCount, int s) {
        ExternBookRef extBookRef = new ExternBookRef(sheetCount, s, s);
        xtiIndex = doc.getSheetList().add(extBookRef);
    }

    private String normalizeSeparators(String path) {
        if (path.indexOf('/') > -1)
            path = path.replace('/', '\\');
        return path;
    }

    public FormattedText createReference(String externalPath,
                                        String defaultPath) {
        int encoding = 1;
        int type = -1;

        boolean linkedPath = false;

        char separator = '\u0003'; // end of header

        String encodingName = null;

        if (externalPath == null || externalPath == "") {
            encodingName = bookName;
            return new FormattedText(encodingName, null, -1, -1); // same
        }

        if (externalPath.startsWith("http://")
                || externalPath.startsWith("ftp://")) {
            return new FormattedText(externalPath + bookName, null, 1, 5);
        }

        if (defaultPath == null) {
            defaultPath = doc.getPrintSettings().getStringProperty("String Path", null);
        }

        defaultPath = normalizeSeparators(defaultPath);

        if (defaultPath.indexOf('\\') == -1) {
            defaultPath = FileSystemView.getFileSystemView()
                    .getDefaultDirectory().getPath();
        }

        // UNC 구분
        String myRoot = null;
        String targetRoot = FileUtil.getDriveRoot(externalPath);
        myRoot = FileUtil.getDriveRoot(defaultPath);

        String controlName = null;
        String targetParentPath = normalizeSeparators(DocUtils
                .parentPath(externalPath + "/"));
        String parentParentPath = normalizeSeparators(DocUtils
                .parentPath(defaultPath + "/"));

        if (targetRoot != null && !myRoot.equals(targetRoot)) {
            // different drive
            type = 1;

            if (defaultPath.equals(targetRoot.toUpperCase()
                    + externalPath.substring(1))) {
                targetRoot = targetRoot.toUpperCase();
            }

            linkedPath = isLocalPath(targetParentPath);
            // C:
            if (linkedPath) {
                controlName = targetRoot.substring(0, 1);
            } else {
                // C:^Source\TestXX.Xls
                controlName = targetRoot.substring(0, 1)
                        + targetParentPath.substring(targetParentPath
                                .indexOf(":\\") + 2);
            }

        } else if (targetRoot == null) {
            // two cases [\\Public\\TestXX.Xls or ./../Public ] -> go to another
            // UNC path when source and dest in other UNC paths.
            type = 2;
            if (targetParentPath != null
                    && targetParentPath.charAt(0) == '\\') {
                // start with \\
                controlName = targetParentPath.substring(1);
            } else {
                type = -1;

                if (targetParentPath == null) {
                    controlName = "";
                } else {
                    controlName = targetParentPath;
                }
            }

        } else if (myRoot.equals(targetRoot)) {
            type = 2;

            if (targetParentPath.toLowerCase().equals(
                    parentParentPath.toLowerCase())
                    || parentParentPath.toLowerCase().equals(targetRoot)) {
                type = -1;
                controlName = "";
            } else {
                controlName = targetParentPath.replace(targetRoot, "");
                if (controlName.indexOf('\\') == 0)
                    controlName = controlName.substring(1);
            }
        }

        encodingName = "";
        char[] ch = controlName.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            if (ch[i] == '/' || ch[i] == '\\') {
                encodingName = encodingName + separator;
            } else {
                encodingName = encodingName + ch[i];
            }
        }

        if (encodingName != "") {
            if (!linkedPath) {
                encodingName = encodingName + separator;
            }
        }

        encodingName = encodingName + bookName;
        if (encodingName.charAt(0) == '\u0003') {
            encodingName = "@" + encodingName.substring(1);
            type = 1;
        }

        return new FormattedText(encodingName, null, encoding, type);
    }

    private int findBookIndex(String refName) {
        SheetLoader supbooks = doc.getNameTable();

        for (int i = 0; i < supbooks.getSize(); i++) {
            String supbookName = doc.getFormulaContext().getSupBookName(i);
            if (supbookName != null) {

                // 같은 workbook에 대하여 검색하는 경우
                if (SheetLoader.matchesPath(supbookName, refName)) {
                    setSheetIndex(i);
                    return i;
                }
            }
        }
        return -1;
    }

    private void setSheetIndex(int sheetIndex) {
        setRangeIndices(sheetIndex, sheetName);
    }

    private void setRangeIndices(int sheetIndex, String name) {
        int zeroIndex = -1,
       oneIndex = -1;
        // default ref index
        ExportRange supBook = (ExportRange) doc.getNameTable().get(sheetIndex);

        if (name == null || name.equals("")) {
            zeroIndex = oneIndex = 0;
            supBook.setCount(0);
        } else {
            // 이름을 가진 xti 들이 있는 경우.
            if (externalBook != null) {
                /*
                 * 0, 1의 idx 를 구한다.
                 */
                if (lastSheetName == null) {
                    oneIndex = zeroIndex = externalBook.getSheetIndex(name);
                    if (zeroIndex == -1)
                        zeroIndex = oneIndex = 0;
                } else {
                    if (lastSheetName != null) {
                        zeroIndex = externalBook.getSheetIndex(name);
                        oneIndex = externalBook.getSheetIndex(lastSheetName);
                    }
                }

                supBook.setCount(externalBook.getSheetCount());
                supBook.setNames(externalBook.getSheetNames());

            } else {
                if (lastSheetName == null || lastSheetName.equals(name)) {
                    if (!supBook.isLocked()) {
                        oneIndex = zeroIndex = supBook.addName(name);
                    } else {
                        zeroIndex = oneIndex = 0;
                    }
                } else {
                    if (lastSheetName != null) {
                        zeroIndex = supBook.indexOfName(name);
                        oneIndex = supBook.indexOfName(lastSheetName);

                        if (!supBook.isLocked()) {
                            supBook.addName(name);
                            supBook.addName(lastSheetName);
                        }
                    }
                }
            }
        }
        ExternBookRef extBookRef = new ExternBookRef(sheetIndex, zeroIndex,
                oneIndex);

        xtiIndex = doc.getSheetList().add(extBookRef);
    }

    private boolean isLocalPath(String path) {

        if (path.indexOf("\\") > -1)
            return false;

        return true;
    }

    private void dumpEntry(ExportRange node, FormattedText encoding) {

        System.out.println("encoded     :      " + encoding.getStart());
        System.out.println("control     :      " + encoding.getEnd());
        System.out.println("encodingName     :      "
                + encoding.getText());

        if (node.getCount() == 0) {
            System.out.println("tabName 이 존재하지 않습니다.");
        }
        for (int i = 0; i < node.getCount(); i++) {
            System.out.println("tabName     :      " + node.getName(i));
        }

        System.out.println("xtiIndex  :    " + xtiIndex);
    }

    private void dumpSupBooks() {
        for (int i = 0; i < doc.getSheetList().size(); i++) {
            ExternBookRef externalRef = (ExternBookRef) doc.getSheetList().get(i);
            System.out.println("SUPBOOKINDEX : " + externalRef.getBookIndex());
            System.out.println("FIRST TAB : " + externalRef.getFirstTab());
            System.out.println("LAST TAB : " + externalRef.getLastTab());
        }
    }

    public void setDebug(boolean flag) {
        debugEnabled = flag;
    }


    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }
}
