package com.privitra.smb2.file.information;

/*
 The FileAllInformation class is used to query or set all information about a file.
*/


public class FileAllInformation {

}
