var env = {"VERSION": "1.0.0", "CLIENT_TYPE": 0, "DEBUG": false, "TESTING": false};
