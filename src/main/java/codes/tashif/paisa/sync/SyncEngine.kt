package codes.tashif.paisa.sync
